package com.nortebex.jdbc;

import com.nortebex.stubs.IdentityProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Desktop;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class OAuthTest {
    /** Form and URL values must be encoded to reach the provider intact. */
    private static final String SECRET = "client+secret&1";
    private static IdentityProvider s_idp;

    @BeforeAll
    static void identityProvider() throws IOException {
        // The provider accepts only client1, SECRET and refresh1; the failing cases use other
        // values.
        s_idp = new IdentityProvider("client1", SECRET, "refresh1");
        StandIn.SERVER.addUser("oauthuser", "", "oauth").identityProvider(s_idp);
    }

    /** user oauthuser with the given properties, no password. */
    private static Connection connect(String... extra) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "oauthuser");
        // Arguments are key-value pairs; an unpaired last key is dropped.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            props.setProperty(extra[i], extra[i + 1]);
        }
        return DriverManager.getConnection(StandIn.url(), props);
    }

    private static void assertWorks(Connection conn) throws SQLException {
        // The connection passed in is closed here too.
        try (conn; ResultSet rs = conn.createStatement().executeQuery("SELECT 1")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void refreshTokenWithTokenUrl() throws SQLException {
        // The space in the scope also has to be encoded.
        assertWorks(connect("oauthrefreshtoken", "refresh1", "oauthtokenurl", s_idp.getUrl() + "/token",
                "oauthclientid", "client1", "oauthclientsecret", SECRET, "oauthscope", "openid email"));
    }

    @Test
    void accessTokenRulesAndTokenSources() throws SQLException {
        // a token the provider issued, sent when the server asks and at startup
        assertWorks(connect("oauthaccesstoken", s_idp.issue()));
        assertWorks(connect("oauthaccesstoken", s_idp.issue(), "oauthbackwardcompatibility", "true"));
        // a refused token without a way to refresh fails
        SQLException e = assertThrows(SQLException.class, () -> connect("oauthaccesstoken", "stale"));
        assertEquals("28000", e.getSQLState());
        // a refused token is refreshed once
        assertWorks(connect("oauthaccesstoken", "stale", "oauthrefreshtoken", "refresh1",
                "oauthtokenurl", s_idp.getUrl() + "/token", "oauthclientid", "client1", "oauthclientsecret", SECRET));
        // the discovery URL wins over the token URL
        assertWorks(connect("oauthrefreshtoken", "refresh1", "oauthtokenurl", s_idp.getUrl() + "/nowhere",
                "oauthdiscoveryurl", s_idp.getUrl() + "/.well-known/openid-configuration",
                "oauthclientid", "client1", "oauthclientsecret", SECRET));
        // everything from the JSON config
        assertWorks(connect("oauthrefreshtoken", "refresh1", "oauthjsonconfig",
                "{\"OAuthTokenUrl\":\"" + s_idp.getUrl() + "/token\",\"oauthclientid\":\"client1\",\"OAuthClientSecret\":\"" + SECRET + "\"}"));
        // a wrong refresh token: the provider refuses it
        assertThrows(SQLException.class, () -> connect("oauthrefreshtoken", "wrong", "oauthtokenurl", s_idp.getUrl() + "/token",
                "oauthclientid", "client1", "oauthclientsecret", SECRET));
    }

    @Test
    void missingClientSecretFails() {
        SQLException e = assertThrows(SQLException.class, () -> connect("oauthrefreshtoken", "refresh1",
                "oauthtokenurl", s_idp.getUrl() + "/token", "oauthclientid", "client1"));
        assertTrue(e.getMessage().contains("client secret"), e.getMessage());
    }

    /** The browser follows the authorization URL and the redirect (CI: .ci/run registers curl as the browser). */
    @Test
    void browserFlow() throws SQLException {
        // Skipped where no browser can be opened, except on CI.
        assumeTrue(System.getenv("CI") != null
                || Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
                "no display with a default browser here");
        assertWorks(connect("authmethod", "browser", "oauthjsonconfig", "{\"OAuthDiscoveryUrl\":\"" + s_idp.getUrl()
                + "/.well-known/openid-configuration\",\"OAuthScope\":\"openid email\",\"OAuthClientId\":\"client1\",\"OAuthClientSecret\":\"" + SECRET + "\"}"));
    }
}
