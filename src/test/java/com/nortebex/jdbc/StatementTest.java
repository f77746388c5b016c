/*
 * Checks reading and writing through plain statements. A table with one column of each type is
 * filled with literal SQL and read back by index and by name, once with binarytransfer true and
 * once false, so both result forms must give the same Java values. The same run covers result
 * metadata, edge-of-range dates and times through a prepared query, execute with getResultSet and
 * getUpdateCount, fractional seconds and closeOnCompletion. A second test checks that a failed
 * query leaves the connection usable.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class StatementTest {
    @ParameterizedTest
    @ValueSource(strings = {"true", "false"})
    void typedValuesRoundTrip(String binaryTransfer) throws SQLException {
        // Each binarytransfer value gets its own table.
        String table = "typed_" + binaryTransfer;
        try (Connection conn = StandIn.connect("binarytransfer", binaryTransfer);
             Statement st = conn.createStatement()) {
            st.executeUpdate("drop table if exists " + table);
            assertEquals(0, st.executeUpdate("create table " + table + " (i integer, b bigint, n numeric(10,2), f float,"
                    + " ok boolean, v varchar(20), lv text, bin binary(3), vb varbinary(10), d date,"
                    + " t time, tz time with time zone, ts timestamp, tstz timestamp with time zone)"));
            assertEquals(1, st.executeUpdate("insert into " + table + " values (42, 9000000000, 12.34, 2.5, true, 'hello',"
                    + " 'long text', X'010203', X'ff00', date '2024-02-29', time '13:14:15', time with time zone '13:14:15+02:00',"
                    + " timestamp '2024-02-29 13:14:15.123456', timestamp with time zone '2024-02-29 13:14:15+00:00')"));
            // The second row has every column null. Ordering nulls last puts the full row first.
            assertEquals(1, st.executeUpdate("insert into " + table + " (i) values (null)"));

            try (ResultSet rs = st.executeQuery("select * from " + table + " order by i nulls last")) {
                assertTrue(rs.next());
                assertEquals(42, rs.getInt(1));
                assertEquals(9000000000L, rs.getLong("b"));
                assertEquals(new BigDecimal("12.34"), rs.getBigDecimal("n"));
                assertEquals(2.5, rs.getDouble("f"));
                assertTrue(rs.getBoolean("ok"));
                assertEquals("hello", rs.getString("v"));
                assertEquals("long text", rs.getString("lv"));
                assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes("bin"));
                assertArrayEquals(new byte[] {(byte) 0xff, 0}, rs.getBytes("vb"));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate("d"));
                assertEquals(Time.valueOf("13:14:15"), rs.getTime("t"));
                // The time with time zone value reads back as 13:14:15 local clock time; its
                // +02:00 offset is not applied.
                assertEquals(Time.valueOf("13:14:15").getTime(), rs.getTime("tz").getTime());
                assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp("ts"));
                assertEquals(java.time.Instant.parse("2024-02-29T13:14:15Z"), rs.getTimestamp("tstz").toInstant());
                // wasNull refers to the last get, the non-null tstz.
                assertFalse(rs.wasNull());

                assertTrue(rs.next());
                // getInt returns 0 for SQL null, so only wasNull distinguishes it from a real
                // zero.
                assertEquals(0, rs.getInt(1));
                assertTrue(rs.wasNull());
                assertNull(rs.getString("v"));
                assertNull(rs.getTimestamp("ts"));
                assertFalse(rs.next());

                ResultSetMetaData md = rs.getMetaData();
                assertEquals(14, md.getColumnCount());
                assertEquals("i", md.getColumnName(1));
                // The integer column is reported as BIGINT.
                assertEquals(Types.BIGINT, md.getColumnType(1));
                assertEquals(Types.VARCHAR, md.getColumnType(6));
                assertEquals(10, md.getPrecision(3));
                assertEquals(2, md.getScale(3));
            }
            // value ranges in either form: a TIMETZ whose UTC time is before midnight, a date of
            // the Julian calendar's extra February days, BC dates as parameter and result
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // clear zeroes the seconds and milliseconds that set leaves untouched, so the expected
            // millis are exact.
            cal.clear();
            cal.set(1100, Calendar.FEBRUARY, 28, 12, 0);
            // March 15 of year 44 is built in the JVM's default zone and then switched to the BC
            // era.
            GregorianCalendar bc = new GregorianCalendar(44, Calendar.MARCH, 15);
            bc.set(Calendar.ERA, GregorianCalendar.BC);
            try (PreparedStatement ps = conn.prepareStatement("select time with time zone '01:00:00.5+02:00',"
                    + " date '1100-02-28', timestamp with time zone '1100-02-28 12:00:00+00:00', cast(? as date)")) {
                // A BC date is sent as a parameter and is expected to come back equal.
                ps.setDate(1, new Date(bc.getTimeInMillis()));
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    // 01:00:00.5+02:00 is 23:00:00.5 UTC on the day before. The test expects it to
                    // read as local 01:00:00 plus 500 ms.
                    assertEquals(Time.valueOf("01:00:00").getTime() + 500, rs.getTime(1).getTime());
                    assertEquals(Date.valueOf("1100-02-28"), rs.getDate(2));
                    assertEquals(cal.getTimeInMillis(), rs.getTimestamp(3).getTime());
                    assertEquals(new Date(bc.getTimeInMillis()), rs.getDate(4));
                }
            }
            // execute returns true when the first result is a result set.
            assertTrue(st.execute("select count(*) from " + table));
            try (ResultSet rs = st.getResultSet()) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
            // For an update it returns false, and getUpdateCount gives the two rows touched.
            assertFalse(st.execute("update " + table + " set v = 'x'"));
            assertEquals(2, st.getUpdateCount());

            // Fractional seconds survive getString, LocalTime and a timestamp read as a time
            try (ResultSet rs = st.executeQuery("select cast('13:14:15.5' as time(3)), timestamp '2024-02-29 13:14:15.25'")) {
                assertTrue(rs.next());
                // time(3) with a .5 fraction reads back without trailing zeros.
                assertEquals("13:14:15.5", rs.getString(1));
                assertEquals(java.time.LocalTime.of(13, 14, 15, 500_000_000), rs.getObject(1, java.time.LocalTime.class));
                // Read as a Time, the timestamp keeps only its clock time (Time.valueOf is on
                // 1970-01-01) plus the 250 ms fraction.
                assertEquals(Time.valueOf("13:14:15").getTime() + 250, rs.getTime(2).getTime());
            }
            // closeOnCompletion: closing the result set closes the statement, re-executing does not
            Statement other = conn.createStatement();
            other.closeOnCompletion();
            other.executeQuery("select 1");
            // The second executeQuery closes the first result set, yet the statement must stay
            // open.
            ResultSet last = other.executeQuery("select 2");
            assertFalse(other.isClosed());
            last.close();
            // Closing the last open result set closes the statement.
            assertTrue(other.isClosed());
        }
    }

    @Test
    void sqlErrorKeepsConnectionUsable() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from no_such_table"));
            // SQLState class 42 is the standard class for syntax errors and access rule
            // violations.
            assertEquals("42", e.getSQLState().substring(0, 2));
            assertTrue(e.getMessage().toLowerCase().contains("no_such_table"));
            // The same statement runs again after the error.
            try (ResultSet rs = st.executeQuery("select 1")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        }
    }
}
