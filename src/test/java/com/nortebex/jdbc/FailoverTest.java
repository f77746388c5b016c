package com.nortebex.jdbc;

import com.nortebex.stubs.StandInServer;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class FailoverTest {
    /** A port of 127.0.0.1 that nothing listens on. */
    private static int deadPort() throws IOException {
        // The socket closes on return, releasing the port, so a connect to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static String node(int port) {
        return "127.0.0.1:" + port;
    }

    private static StandInServer newNode() throws IOException {
        return new StandInServer().addUser("dbadmin", "secret", "sha512").start(0);
    }

    /** A table only that node's database has. */
    private static StandInServer mark(StandInServer server) throws SQLException {
        // The table is made through the node's own H2 connection, bypassing the driver.
        try (Connection h2 = server.openH2Connection(); Statement st = h2.createStatement()) {
            st.execute("create table only_here (x int)");
        }
        return server;
    }

    private static void assertOnMarkedNode(Connection conn) throws SQLException {
        // Only the marked node has only_here; anywhere else this query fails, so success proves
        // which node answered.
        try (ResultSet rs = conn.createStatement().executeQuery("select count(*) from only_here")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void deadPrimaryFailsOverToBackup() throws Exception {
        try (Connection conn = StandIn.connect(deadPort(), "backupservernode", node(StandIn.SERVER.getPort()))) {
            assertTrue(conn.isValid(5));
        }
    }

    @Test
    void loadBalancedConnectionEndsOnOtherNode() throws Exception {
        // The resources close in reverse order: the connection first, then first, then other.
        try (StandInServer other = mark(newNode()); StandInServer first = newNode().loadBalanceTo(other);
             Connection conn = StandIn.connect(first.getPort(), "connectionloadbalance", "true")) {
            assertOnMarkedNode(conn);
        }
    }

    @Test
    void redirectedSessionKeepsWorkingOnOtherNode() throws Exception {
        try (StandInServer other = mark(newNode()); StandInServer first = newNode().redirectTo(other);
             Connection conn = StandIn.connect(first.getPort());
             Statement st = conn.createStatement()) {
            assertOnMarkedNode(conn);
            // The session still accepts writes after the move.
            assertEquals(1, st.executeUpdate("insert into only_here values (1)"));
        }
    }

    /** Run by the surefire execution whose hosts file gives "several" two addresses of this machine. */
    @Test
    void hostOfSeveralFailedAddressesPassesToNextBackup() throws Exception {
        // Skipped unless a hosts file is configured for this JVM.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null);
        // its second mention finds both addresses failed by the first, and must pass on to the live node
        String several = "several:" + deadPort();
        // Both mentions of several use the same dead port.
        try (Connection conn = StandIn.connect(deadPort(),
                "backupservernode", several + "," + several + "," + node(StandIn.SERVER.getPort()))) {
            assertTrue(conn.isValid(5));
        }
    }

    @Test
    void failedAddressesAndCancelRouting() throws Exception {
        SQLException e = assertThrows(SQLException.class,
                () -> StandIn.connect(deadPort(), "backupservernode", node(deadPort())));
        // 08001: no address in the list could be reached.
        assertEquals("08001", e.getSQLState());
        // IPv4 addresses only, but IPv6 asked for
        e = assertThrows(SQLException.class, () -> StandIn.connect("preferredaddressfamily", "ipv6"));
        assertEquals("08001", e.getSQLState());

        // a primary that never answers (loginnodetimeout ends the try), then a dead backup, then a live one
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Connection conn = StandIn.connect(silent.getLocalPort(), "loginnodetimeout", "1",
                     "backupservernode", node(deadPort()) + "," + node(StandIn.SERVER.getPort()))) {
            assertTrue(conn.isValid(5));
        }

        // the cancel of a query timeout reaches the session's node, not the backup
        try (StandInServer backup = newNode();
             Connection conn = StandIn.connect("backupservernode", node(backup.getPort()));
             Statement st = conn.createStatement()) {
            // The JDBC query timeout is in seconds.
            st.setQueryTimeout(1);
            // about a minute's work when not canceled
            e = assertThrows(SQLException.class,
                    () -> st.executeQuery("select count(*) from system_range(1, 500000000) where rand() < 0"));
            // 57014 is the SQLSTATE for a canceled query.
            assertEquals("57014", e.getSQLState());
        }
    }
}
