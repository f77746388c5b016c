/*
 * Exercises the driver's prepared and callable statements over connections from StandIn.connect,
 * with each test opening its own connection. Tests that write drop and recreate their tables
 * first. Values are bound with the typed setters, setNull, setObject with a target type and
 * batches, then read back through result sets to check that each type survives the trip. The batch
 * test runs once per connection mode, passing the mode name as a connection property, and checks
 * that a duplicate key stops the batch with partial update counts. Other tests cover a pending
 * streaming batch, a timestamp bound with a calendar zone, and parameter metadata before
 * execution.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class PreparedStatementTest {
    @Test
    void insertThroughParametersAndBatchThenReadBack() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            // Dropping first lets a rerun against the same server start from an empty table.
            st.executeUpdate("drop table if exists ps_values");
            st.executeUpdate("create table ps_values (i integer, n numeric(10,2), f float, ok boolean, v varchar(20),"
                    + " vb varbinary(10), d date, t time, ts timestamp)");
            try (PreparedStatement ps = conn.prepareStatement("insert into ps_values values (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setInt(1, 1);
                ps.setBigDecimal(2, new BigDecimal("12.34"));
                ps.setDouble(3, 2.5);
                ps.setBoolean(4, true);
                // The value holds a single quote, which has to reach the server intact and is
                // compared again when the row is read back.
                ps.setString(5, "it's");
                // The bytes are not plain text: 0xff, a zero byte and a backslash. The same array
                // is expected back from getBytes.
                ps.setBytes(6, new byte[] {(byte) 0xff, 0, '\\'});
                ps.setDate(7, Date.valueOf("2024-02-29"));
                ps.setTime(8, Time.valueOf("13:14:15"));
                // The fraction has six digits, and the read-back comparison is exact, so the
                // sub-millisecond part must be kept.
                ps.setTimestamp(9, Timestamp.valueOf("2024-02-29 13:14:15.123456"));
                assertEquals(1, ps.executeUpdate());
                // The statement is reused for a second row: parameter 1 changes, and parameters 2
                // to 9 become NULL. The test expects a null typed VARCHAR to be accepted for
                // numeric, boolean, binary and time columns alike.
                ps.setInt(1, 2);
                for (int i = 2; i <= 9; i++) {
                    ps.setNull(i, Types.VARCHAR);
                }
                assertEquals(1, ps.executeUpdate());
                // addBatch takes the current bindings, and parameters 2 to 9 still hold the nulls
                // from the previous execution. Rows 3 and 4 therefore get only i, which is why the
                // callable query later sees three rows with i > 1 and a null max(v).
                ps.setInt(1, 3);
                ps.addBatch();
                ps.setInt(1, 4);
                ps.addBatch();
                assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
            }
            try (PreparedStatement ps = conn.prepareStatement("select * from ps_values where i = ? or v = ? order by i")) {
                // Result metadata is available before the statement runs; column 5 is v.
                assertEquals(Types.VARCHAR, ps.getMetaData().getColumnType(5));
                // With i = 1 or v = 'none', only row 1 matches, because every other row has a null
                // v. Exactly one row is therefore expected.
                ps.setLong(1, 1);
                ps.setString(2, "none");
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(2));
                    assertEquals(2.5, rs.getDouble(3));
                    assertTrue(rs.getBoolean(4));
                    assertEquals("it's", rs.getString(5));
                    assertArrayEquals(new byte[] {(byte) 0xff, 0, '\\'}, rs.getBytes(6));
                    assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
                    assertEquals(Time.valueOf("13:14:15"), rs.getTime(8));
                    assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(9));
                    assertFalse(rs.next());
                }
                // Parameter 2 keeps "none", so i = 4 returns the batch row, whose v and d were
                // bound as null.
                ps.setLong(1, 4);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertNull(rs.getString(5));
                    assertNull(rs.getDate(7));
                }
            }
            // setObject with a target type sends the value converted to that type
            try (PreparedStatement ps = conn.prepareStatement("select count(*) from ps_values where d = ? and t = ? and i = ?")) {
                // One timestamp bound as DATE keeps 2024-02-29, and bound as TIME keeps 13:14:15.
                // The string "1" bound as INTEGER becomes 1, so these match row 1 and the count is
                // 1.
                Timestamp ts = Timestamp.valueOf("2024-02-29 13:14:15");
                ps.setObject(1, ts, Types.DATE);
                ps.setObject(2, ts, Types.TIME);
                ps.setObject(3, "1", Types.INTEGER);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(1, rs.getInt(1));
                }
                // 18446744073709551617 is 2^64 + 1, outside the range of a long, so converting it
                // to BIGINT must fail when it is bound.
                assertThrows(SQLException.class, () -> ps.setObject(3, new BigDecimal("18446744073709551617"), Types.BIGINT));
            }
            // A plain select is run through prepareCall, and its result columns are read back
            // through the CallableStatement getters by index.
            try (CallableStatement cs = conn.prepareCall("select count(*), max(v) from ps_values where i > ?")) {
                cs.registerOutParameter(1, Types.BIGINT);
                cs.setInt(1, 1);
                assertTrue(cs.execute());
                // i > 1 matches rows 2, 3 and 4, giving 3.
                assertEquals(3, cs.getInt(1));
                assertFalse(cs.wasNull());
                // max(v) over those rows is null because all three have a null v. wasNull reports
                // on the most recent get, so it is false after getInt and true after getString.
                assertNull(cs.getString(2));
                assertTrue(cs.wasNull());
            }
        }
    }

    @Test
    void timestampWithCalendarCarriesItsZone() throws SQLException {
        // The instant is noon UTC; the Tokyo calendar below is nine hours ahead of it.
        Timestamp noon = Timestamp.from(Instant.parse("2024-01-01T12:00:00Z"));
        try (Connection conn = StandIn.connect("addtztotimestampparameters", "true");
             PreparedStatement ps = conn.prepareStatement("select cast(? as timestamp with time zone)")) {
            // The test expects the same instant back from a timestamp with time zone. The
            // calendar's zone must therefore travel with the value instead of shifting the
            // instant.
            ps.setTimestamp(1, noon, Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")));
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                // Comparing epoch milliseconds makes the check independent of the JVM's default
                // zone.
                assertEquals(noon.getTime(), rs.getTimestamp(1).getTime());
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"default", "directbatchinsert", "stringbatchinsert", "streamingbatchinsert"})
    void batchModesInsertAndReportFailingRow(String mode) throws SQLException {
        // Each mode gets its own table, so the four runs do not see each other's rows.
        String table = "batch_" + mode;
        // The mode name itself is used as the property name, set to true, except
        // stringbatchinsert, which is set to false. The default run sets a property literally
        // named "default".
        try (Connection conn = StandIn.connect(mode, "stringbatchinsert".equals(mode) ? "false" : "true");
             Statement st = conn.createStatement()) {
            st.executeUpdate("drop table if exists " + table);
            st.executeUpdate("create table " + table + " (id integer primary key, ok boolean, f float, b varbinary(4), v varchar(10))");
            try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " values (?, ?, ?, ?, ?)")) {
                // The second id 2 breaks the primary key, so the batch fails at its third row.
                for (int id : new int[] {1, 2, 2, 3}) {
                    ps.setInt(1, id);
                    ps.setBoolean(2, id == 2);
                    ps.setDouble(3, id / 2.0);
                    ps.setBytes(4, new byte[] {(byte) id, (byte) 0x80});
                    ps.setString(5, "r" + id);
                    ps.addBatch();
                }
                BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
                // Only the two rows before the failure are counted. The row with id 3 after it is
                // never inserted, as the read-back shows.
                assertArrayEquals(new int[] {1, 1}, e.getUpdateCounts());
                // SQLState class 23 is the standard class for integrity constraint violations.
                assertEquals("23", e.getSQLState().substring(0, 2));
                // After the failure the batch is expected to be empty. One new row with id 5,
                // keeping the other bindings from id 3, gives exactly one count.
                ps.setInt(1, 5);
                ps.addBatch();
                assertArrayEquals(new int[] {1}, ps.executeBatch());
            }
            // Rows 1, 2 and 5 remain, in that order.
            try (ResultSet rs = st.executeQuery("select id, ok, f, b, v from " + table + " order by id")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertTrue(rs.getBoolean(2));
                // For id 2 the bound values were 2 / 2.0 = 1.0 and the bytes {2, 0x80}.
                assertEquals(1.0, rs.getDouble(3));
                assertArrayEquals(new byte[] {2, (byte) 0x80}, rs.getBytes(4));
                assertEquals("r2", rs.getString(5));
                assertTrue(rs.next());
                assertEquals(5, rs.getInt(1));
                assertFalse(rs.next());
            }
            // A plain Statement batch follows. The update touches rows 1, 2, 5 and 10, giving a
            // count of 4.
            st.addBatch("insert into " + table + " (id) values (10)");
            st.addBatch("update " + table + " set v = 'x'");
            assertArrayEquals(new int[] {1, 4}, st.executeBatch());
        }
    }

    @Test
    void streamingBatchIsPendingUntilExecuted() throws SQLException {
        try (Connection conn = StandIn.connect("streamingbatchinsert", "true"); Statement st = conn.createStatement()) {
            st.executeUpdate("drop table if exists stream_pending");
            st.executeUpdate("create table stream_pending (id integer)");
            try (PreparedStatement ps = conn.prepareStatement("insert into stream_pending values (?)")) {
                ps.setInt(1, 1);
                ps.addBatch();
                // The second addBatch queues the same binding again, so two rows are pending.
                ps.addBatch();
                // While rows are pending, clearBatch, a query on another statement of the same
                // connection, and a direct executeUpdate are all expected to throw.
                assertThrows(SQLException.class, ps::clearBatch);
                assertThrows(SQLException.class, () -> st.executeQuery("select 1"));
                assertThrows(SQLException.class, ps::executeUpdate);
                assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
                // With autocommit off, a row is queued and then rolled back. The empty count array
                // shows that the rollback discarded the pending row.
                conn.setAutoCommit(false);
                ps.addBatch();
                conn.rollback();
                assertArrayEquals(new int[0], ps.executeBatch());
            }
            try (ResultSet rs = st.executeQuery("select count(*) from stream_pending")) {
                assertTrue(rs.next());
                // Only the two executed rows arrived.
                assertEquals(2, rs.getInt(1));
            }
        }
    }

    @Test
    void parameterMetadataBeforeExecution() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            st.executeUpdate("drop table if exists ps_meta");
            st.executeUpdate("create table ps_meta (i integer, v varchar(20), d date)");
            try (PreparedStatement ps = conn.prepareStatement("select v from ps_meta where i = ? and v = ? and d = ?")) {
                ParameterMetaData md = ps.getParameterMetaData();
                assertEquals(3, md.getParameterCount());
                // The integer column's parameter is reported as BIGINT, matching how integer
                // result columns are typed.
                assertEquals(Types.BIGINT, md.getParameterType(1));
                assertEquals(Types.VARCHAR, md.getParameterType(2));
                assertEquals(Types.DATE, md.getParameterType(3));
                assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
                // Index 4 is past the three parameters, for both metadata and binding.
                assertThrows(SQLException.class, () -> md.getParameterType(4));
                assertEquals(1, ps.getMetaData().getColumnCount());
                assertThrows(SQLException.class, () -> ps.setInt(4, 1));
                ps.setInt(1, 1);
                // Parameters 2 and 3 are unbound, so execution fails with SQLState 07002 instead
                // of sending the query.
                SQLException e = assertThrows(SQLException.class, ps::executeQuery);
                assertEquals("07002", e.getSQLState());
            }
        }
    }
}
