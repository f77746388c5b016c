/*
 * Checks ways to open connections: DriverManager with a URL, Properties or Properties defaults,
 * DataSource, and credentials in the URL query. It also checks the property metadata the driver
 * reports and the failures for bad credentials or a malformed URL.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class ConnectTest {
    @Test
    void driverManagerConnectsAndCloses() throws SQLException {
        Connection conn = StandIn.connect();
        assertTrue(conn.isValid(5));
        assertFalse(conn.isClosed());
        conn.close();
        assertTrue(conn.isClosed());
        // Once the connection is closed, isValid returns false, not an error.
        assertFalse(conn.isValid(5));
        // user and password as defaults of the Properties given
        Properties defaults = new Properties();
        defaults.setProperty("user", "dbadmin");
        defaults.setProperty("password", "secret");
        // user and password exist only as defaults of an empty Properties, so the login succeeds
        // only if the driver reads them through getProperty.
        DriverManager.getConnection(StandIn.url(), new Properties(defaults)).close();
    }

    @Test
    void propertyInfoDescribesSettings() throws SQLException {
        java.sql.Driver driver = DriverManager.getDriver(StandIn.url());
        Map<String, DriverPropertyInfo> info = new HashMap<>();
        // UID in the query sets user, and the tlsmode value REQUIRE is reported in lower case as
        // "require".
        for (DriverPropertyInfo pi : driver.getPropertyInfo(StandIn.url() + "?UID=md5user&tlsmode=REQUIRE", null)) {
            info.put(pi.name, pi);
        }
        assertTrue(info.get("host").required);
        assertEquals("127.0.0.1", info.get("host").value);
        assertEquals("md5user", info.get("user").value);
        assertEquals("require", info.get("tlsmode").value);
        assertTrue(Arrays.asList(info.get("tlsmode").choices).contains("verify-full"));
        assertNotNull(info.get("loglevel").description);
        // A URL of another scheme gives an empty array, not an exception.
        assertEquals(0, driver.getPropertyInfo("jdbc:other://h/db", null).length);
    }

    @Test
    void dataSourceConnects() throws SQLException {
        DataSource ds = new DataSource();
        ds.setHost("127.0.0.1");
        ds.setPort(StandIn.SERVER.getPort());
        ds.setDatabase("testdb");
        try (Connection conn = ds.getConnection("md5user", "md5pw")) {
            assertTrue(conn.isValid(5));
        }
        // without a database the server's default one is used
        ds.setDatabase(null);
        ds.getConnection("md5user", "md5pw").close();
    }

    @Test
    void cleartextPasswordInUrlQuery() throws SQLException {
        try (Connection conn = DriverManager.getConnection(StandIn.url() + "?user=plainuser&password=plainpw")) {
            assertTrue(conn.isValid(5));
        }
    }

    @Test
    void wrongPasswordOrMissingUserFails() {
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(StandIn.url() + "?user=dbadmin&password=wrong"));
        // 28000 is the SQLState for a rejected authorization.
        assertEquals("28000", e.getSQLState());
        // A URL with no user at all also fails to connect.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.url()));
        // a malformed escape in the query refuses the URL rather than dropping what follows it
        assertThrows(SQLException.class,
                () -> DriverManager.getConnection(StandIn.url() + "?user=dbadmin&password=secret&label=%zz"));
    }
}
