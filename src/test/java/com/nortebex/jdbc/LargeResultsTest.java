/*
 * Checks how a connection handles results and long-running statements against the local test
 * server. A small result buffer keeps the connection busy until the unread rest of a result fits
 * in it. With mars on, two results can be read in turns. A cancel, a query timeout and a network
 * timeout each end with their own exception type and SQL state. Max rows and max field size cut
 * results on the client. Each test opens its own connection through StandIn.connect, passing
 * option name and value pairs, and closes it with try-with-resources.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

class LargeResultsTest {
    /**
     * A 1000-row ordered result, read in full once and then opened again and closed early in the
     * mars test.
     */
    private static final String RANGE = "select \"X\" from system_range(1, 1000) order by 1";
    /**
     * The join forms 100000 × 100000 pairs, so the count runs long enough for a cancel or a
     * timeout to arrive first.
     */
    private static final String SLOW = "select count(*) from system_range(1, 100000) a, system_range(1, 100000) b where a.\"X\" + b.\"X\" = 3";

    @Test
    void largeResultIsReadAsNextGoes() throws SQLException {
        // 50 rows of about 100 bytes against a buffer of 1000 bytes
        String sql = "select \"X\", repeat('x', 100) from system_range(1, 50) order by 1";
        // The rows come to about 50 × 100 = 5000 bytes, five times the 1000-byte buffer set here.
        try (Connection conn = StandIn.connect("resultbuffersize", "1000");
             Statement st1 = conn.createStatement(); Statement st2 = conn.createStatement()) {
            ResultSet rs = st1.executeQuery(sql);
            assertTrue(rs.next());
            // the rest does not fit in the buffer: the connection is busy with it
            assertThrows(SQLException.class, () -> st2.executeQuery("select 1"));
            // Starts at 1 because the first row was already read by the assertion above.
            int n = 1;
            // Stopping after row 45 leaves 5 rows, about 500 bytes, which fit in the 1000-byte
            // buffer, so the connection is free again.
            while (n < 45 && rs.next()) {
                n++;
            }
            // the last rows fit: they are read and the other statement runs
            try (ResultSet other = st2.executeQuery("select 2")) {
                assertTrue(other.next());
                assertEquals(2, other.getInt(1));
            }
            // Rows 46 to 50 still come in order after the other statement ran, and n reaches 50.
            while (rs.next()) {
                assertEquals(++n, rs.getInt(1));
            }
            assertEquals(50, n);
            // Running the query again and closing it after one row must also free the connection,
            // as the next query on st2 shows.
            rs = st1.executeQuery(sql);
            assertTrue(rs.next());
            rs.close();
            try (ResultSet other = st2.executeQuery("select 3")) {
                assertTrue(other.next());
            }
        }
    }

    @Test
    void marsInterleavesResultSets() throws SQLException {
        // With mars on, both results stay open at once and are read in turns, even with the buffer
        // cut to 200 bytes.
        try (Connection conn = StandIn.connect("mars", "on", "resultbuffersize", "200");
             Statement st1 = conn.createStatement(); Statement st2 = conn.createStatement();
             ResultSet a = st1.executeQuery(RANGE);
             ResultSet b = st2.executeQuery("select \"X\", 'b' || \"X\" from system_range(1, 1000) order by 1")) {
            // Each pass moves both cursors one row and checks that neither result lost or mixed up
            // rows.
            for (int i = 1; i <= 1000; i++) {
                assertTrue(a.next());
                assertTrue(b.next());
                assertEquals(i, a.getInt(1));
                assertEquals("b" + i, b.getString(2));
            }
            assertFalse(a.next());
            assertFalse(b.next());
            // a result closed before its end is dropped on the server
            ResultSet c = st1.executeQuery(RANGE);
            assertTrue(c.next());
            c.close();
            try (ResultSet d = st2.executeQuery("select 4")) {
                assertTrue(d.next());
                assertEquals(4, d.getInt(1));
            }
        }
    }

    @Test
    void cancelStopsRunningQuery() throws Exception {
        // A second thread cancels the statement after 500 ms, while the main thread is blocked
        // inside executeQuery.
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    st.cancel();
                } catch (Exception e) {
                    // The exception is wrapped so it can leave the lambda; it ends only that
                    // thread, not the test.
                    throw new RuntimeException(e);
                }
            }).start();
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery(SLOW));
            assertEquals("57014", e.getSQLState());
            // A cancel shares SQL state 57014 with a query timeout, so only the exception type
            // tells the two apart.
            assertFalse(e instanceof SQLTimeoutException);
            // After the cancel the same statement must still run queries.
            try (ResultSet rs = st.executeQuery("select 1")) {
                assertTrue(rs.next());
            }
        }
    }

    @Test
    void queryAndNetworkTimeouts() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            // The 1-second limit ends the slow query with SQLTimeoutException and the same state
            // 57014 as a cancel.
            st.setQueryTimeout(1);
            SQLException e = assertThrows(SQLTimeoutException.class, () -> st.executeQuery(SLOW));
            assertEquals("57014", e.getSQLState());
            // Zero removes the limit again, and the next short query must succeed.
            st.setQueryTimeout(0);
            try (ResultSet rs = st.executeQuery("select 1")) {
                assertTrue(rs.next());
            }
        }
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            // A 200 ms network timeout is shorter than the server's work, so the client stops
            // waiting for a reply.
            conn.setNetworkTimeout(Executors.newSingleThreadExecutor(), 200);
            assertEquals(200, conn.getNetworkTimeout());
            // a few seconds of work on the server: the wait ends first and the connection with it
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery(SLOW.replace("100000", "3000")));
            // 08S01 marks a lost link, and isValid then reports the connection as dead.
            assertEquals("08S01", e.getSQLState());
            assertFalse(conn.isValid(1));
        }
    }

    @Test
    void maxRowsAndMaxFieldSize() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            // Ten rows are limited to 5, and each value is cut to 3 units: 'abcdef1' becomes "abc"
            // and the bytes 1 to 5 become 1, 2, 3.
            st.setMaxRows(5);
            st.setMaxFieldSize(3);
            try (ResultSet rs = st.executeQuery("select 'abcdef' || \"X\", cast(X'0102030405' as varbinary) from system_range(1, 10)")) {
                int n = 0;
                while (rs.next()) {
                    n++;
                    assertEquals("abc", rs.getString(1));
                    assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(2));
                }
                assertEquals(5, n);
            }
        }
    }
}
