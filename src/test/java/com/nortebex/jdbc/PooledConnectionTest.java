/*
 * Checks the PooledConnection handed out by DataSource. Handles from getConnection share one
 * server session, and closing a handle fires one closed event however often it is closed. A lost
 * server fires one connection error with an 08 state, even when several calls fail. Statement
 * listeners see a failed execute and a single close. Asking for a new handle closes the previous
 * one, and closing the pooled connection closes the active handle. Events records each event as a
 * string, so each test compares the exact sequence.
 */
package com.nortebex.jdbc;

import com.nortebex.stubs.StandInServer;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import static org.junit.jupiter.api.Assertions.*;

class PooledConnectionTest {
    /** Records the events as "closed", "error 08..." and the statement events. */
    static class Events implements ConnectionEventListener, StatementEventListener {
        /**
         * Events in the order they fired; the second test clears it to reuse the listener.
         */
        final List<String> m_seen = new ArrayList<>();

        public void connectionClosed(ConnectionEvent event) {
            m_seen.add("closed");
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            m_seen.add("error " + event.getSQLException().getSQLState());
        }

        public void statementClosed(StatementEvent event) {
            m_seen.add("statement closed");
        }

        public void statementErrorOccurred(StatementEvent event) {
            m_seen.add("statement error " + event.getSQLException().getSQLState());
        }
    }

    /**
     * Host, port and database only; user and password are passed to getPooledConnection.
     */
    private static DataSource dataSource(int port) {
        DataSource ds = new DataSource();
        ds.setHost("127.0.0.1");
        ds.setPort(port);
        ds.setDatabase("testdb");
        return ds;
    }

    @Test
    void handlesShareThePhysicalSessionAndReportCloseAndError() throws Exception {
        PooledConnection pooled = dataSource(StandIn.SERVER.getPort()).getPooledConnection("dbadmin", "secret");
        Events events = new Events();
        pooled.addConnectionEventListener(events);
        Connection first = pooled.getConnection();
        // A local temporary table is visible only in its own session, so reading it through the
        // second handle proves both handles share it.
        first.createStatement().executeUpdate("create local temporary table pooled_tmp (i integer)");
        first.createStatement().executeUpdate("insert into pooled_tmp values (7)");
        first.close();
        // The second close on the same handle must not fire a second event.
        first.close();
        assertEquals(List.of("closed"), events.m_seen);
        try (Connection second = pooled.getConnection(); Statement st = second.createStatement();
             ResultSet rs = st.executeQuery("select i from pooled_tmp")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
        // The try-with-resources close of the second handle adds the second event.
        assertEquals(List.of("closed", "closed"), events.m_seen);
        pooled.close();

        // A separate server can be closed without affecting StandIn.SERVER, which the other tests
        // still use.
        StandInServer server = new StandInServer().addUser("u", "p", "password").start(0);
        pooled = dataSource(server.getPort()).getPooledConnection("u", "p");
        events.m_seen.clear();
        pooled.addConnectionEventListener(events);
        Connection conn = pooled.getConnection();
        PreparedStatement ps = conn.prepareStatement("select 1");
        server.close();
        assertThrows(SQLException.class, ps::executeQuery);
        assertThrows(SQLException.class, () -> conn.prepareStatement("select 2"));
        // Both failed calls together produce one error event, with a state in class 08.
        assertEquals(1, events.m_seen.size());
        assertTrue(events.m_seen.get(0).startsWith("error 08"), events.m_seen.toString());
        pooled.close();
    }

    @Test
    void closedHandleRefusesUseAndStatementsFireEvents() throws SQLException {
        PooledConnection pooled = dataSource(StandIn.SERVER.getPort()).getPooledConnection("dbadmin", "secret");
        Events events = new Events();
        pooled.addStatementEventListener(events);
        Connection conn = pooled.getConnection();
        // beginRequest and endRequest bracket the work, and the statement events are checked
        // inside that span.
        conn.beginRequest();
        PreparedStatement ps = conn.prepareStatement("select 1 / ?");
        assertSame(conn, ps.getConnection());
        ps.setInt(1, 0);
        // Division by zero fails with 22012 and fires a statement error event.
        assertThrows(SQLException.class, ps::executeQuery);
        ps.setInt(1, 1);
        try (ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next());
        }
        ps.close();
        ps.close();
        // Closing twice gives one closed event, after the error event.
        assertEquals(List.of("statement error 22012", "statement closed"), events.m_seen);
        conn.endRequest();

        // A new handle closes the earlier one, which then refuses use with 08003.
        Connection next = pooled.getConnection();
        assertTrue(conn.isClosed());
        SQLException e = assertThrows(SQLException.class, conn::createStatement);
        assertEquals("08003", e.getSQLState());
        assertFalse(next.isClosed());
        pooled.close();
        // Closing the pooled connection also closes the active handle.
        assertTrue(next.isClosed());
    }
}
