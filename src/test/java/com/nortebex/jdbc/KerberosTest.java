/*
 * Starts an embedded KDC on a free local port and writes a krb5.conf and a JAAS file pointing at
 * it. It then registers Kerberos users and a service keytab on the shared test server. The tests
 * log in through JAAS and GSS, and check the errors for a wrong password, an unknown JAAS entry
 * and a server asking for Kerberos 5 without GSSAPI. The KDC setup in kdc must finish before any
 * test, and stop shuts the KDC down after all of them.
 */
package com.nortebex.jdbc;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.security.auth.login.Configuration;

import static org.junit.jupiter.api.Assertions.*;

/** Kerberos through JAAS and GSS against an embedded KDC on a free local port. */
class KerberosTest {
    private static final String REALM = "STANDIN.TEST";
    private static SimpleKdcServer s_kdc;

    @BeforeAll
    static void kdc(@TempDir Path dir) throws Exception {
        int port;
        // The socket only finds a free port and is closed at once, so the KDC can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        s_kdc = new SimpleKdcServer();
        s_kdc.setWorkDir(dir.toFile());
        s_kdc.setKdcHost("127.0.0.1");
        s_kdc.setKdcRealm(REALM);
        s_kdc.setKdcTcpPort(port);
        // UDP is off, and udp_preference_limit = 1 in krb5.conf makes the client use TCP too,
        // matching the only port the KDC opens.
        s_kdc.setAllowUdp(false);
        s_kdc.init();
        s_kdc.start();
        s_kdc.createPrincipal("krbuser@" + REALM, "krbpw");
        File keytab = dir.resolve("service.keytab").toFile();
        // The service principal's key goes into a keytab, which the test server uses to accept GSS
        // tokens.
        s_kdc.createAndExportPrincipals(keytab, "standin/localhost@" + REALM);

        // dns_canonicalize_hostname = false keeps "localhost" as written, so the client asks for a
        // ticket to exactly standin/localhost.
        Path krb5 = Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = " + REALM
                + "\n udp_preference_limit = 1\n dns_canonicalize_hostname = false\n[realms]\n " + REALM
                + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        Path jaas = Files.writeString(dir.resolve("jaas.conf"),
                "standintest {\n com.sun.security.auth.module.Krb5LoginModule required;\n};\n");
        System.setProperty("java.security.krb5.conf", krb5.toString());
        System.setProperty("java.security.auth.login.config", jaas.toString());
        // JAAS keeps its configuration cached, so it must be reloaded after the property points to
        // the new file.
        Configuration.getConfiguration().refresh();
        // krbuser has no server password and authenticates by gss, while k5user is set to the
        // "krb5" method for the refusal case.
        StandIn.SERVER.addUser("krbuser", "", "gss").addUser("k5user", "k5pw", "krb5")
                .kerberos("standin/localhost@" + REALM, keytab.getPath());
    }

    @AfterAll
    static void stop() throws Exception {
        s_kdc.stop();
    }

    private static Connection connect(String user, String password, String jaasEntry) throws SQLException {
        // The service name "standin" and host "localhost" combine into standin/localhost, the
        // principal held in the keytab.
        return StandIn.connect("user", user, "password", password, "authmethod", "kerberos",
                "kerberosservicename", "standin", "kerberoshostname", "localhost", "jaasconfigname", jaasEntry);
    }

    @Test
    void kerberosLoginAndQuery() throws SQLException {
        try (Connection conn = connect("krbuser", "krbpw", "standintest");
             ResultSet rs = conn.createStatement().executeQuery("SELECT 40 + 2")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    void failedLogins() {
        SQLException e = assertThrows(SQLException.class, () -> connect("krbuser", "wrong", "standintest"));
        // A wrong password fails in the JAAS login itself, which is reported with SQLState 28000.
        assertTrue(e.getMessage().startsWith("JAAS login with configuration entry standintest failed"), e.getMessage());
        assertEquals("28000", e.getSQLState());
        // A JAAS entry missing from jaas.conf produces an error that names the entry.
        e = assertThrows(SQLException.class, () -> connect("krbuser", "krbpw", "nosuchentry"));
        assertTrue(e.getMessage().contains("nosuchentry"), e.getMessage());
        // a server asking for Kerberos 5 without GSSAPI is refused
        e = assertThrows(SQLException.class, () -> connect("k5user", "k5pw", "standintest"));
        assertTrue(e.getMessage().contains("Kerberos 5 authentication without GSSAPI"), e.getMessage());
    }
}
