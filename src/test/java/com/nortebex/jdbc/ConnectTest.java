package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

class ConnectTest {
    @Test
    void driverManagerConnectsAndCloses() throws SQLException {
        Connection conn = StandIn.connect();
        assertTrue(conn.isValid(5));
        assertFalse(conn.isClosed());
        conn.close();
        assertTrue(conn.isClosed());
        assertFalse(conn.isValid(5));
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
        assertEquals("28000", e.getSQLState());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.url()));
    }
}
