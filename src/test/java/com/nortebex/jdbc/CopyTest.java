/*
 * Runs COPY FROM LOCAL against the shared test server with files written to a per-test temporary
 * folder. Each test recreates its table first, then checks the loaded rows through a string of the
 * form "i=v;" in order of i. The tests cover plain and prepared loads, rejected rows written to
 * client-side files, and loads that fail as a whole or are turned off.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class CopyTest {
    @TempDir
    Path dir;

    /**
     * Dropping first lets each run start from an empty table, whatever a previous run left.
     */
    private static void createTable(Statement st, String table) throws SQLException {
        st.execute("drop table if exists " + table);
        st.execute("create table " + table + " (i integer, v varchar(10))");
    }

    private static String rows(Statement st, String table) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = st.executeQuery("select i, v from " + table + " order by i")) {
            while (rs.next()) {
                // A SQL null in v appears as "null", because StringBuilder appends a null String
                // that way.
                sb.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    void copyLoadsLocalFile() throws Exception {
        // The third line has an empty value after the default '|' delimiter, and it loads as null.
        Path data = Files.writeString(dir.resolve("rows.txt"), "1|one\n2|two\n3|\n");
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            createTable(st, "copy_rows");
            assertEquals(3, st.executeUpdate("COPY copy_rows FROM LOCAL '" + data + "'"));
            assertEquals("1=one;2=two;3=null;", rows(st, "copy_rows"));
            // The same COPY run through a prepared statement adds another 3 rows, so each row then
            // appears twice.
            try (PreparedStatement ps = conn.prepareStatement("COPY copy_rows FROM LOCAL '" + data + "'")) {
                assertEquals(3, ps.executeUpdate());
            }
            assertEquals("1=one;1=one;2=two;2=two;3=null;3=null;", rows(st, "copy_rows"));
        }
    }

    @Test
    void rejectedRowsGoToClientFiles() throws Exception {
        Path first = Files.writeString(dir.resolve("a.txt"), "1,x\nbad,y\n");
        Path second = Files.writeString(dir.resolve("b.txt"), "2,NULL\n3,z,extra\n4,w");
        Path rejected = dir.resolve("rejected.txt");
        Path exceptions = dir.resolve("exceptions.txt");
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            createTable(st, "copy_rejects");
            // Five lines over two files: "bad" is not an integer and "3,z,extra" has too many
            // columns, so 3 rows load; "4,w" loads even with no final newline.
            assertEquals(3, st.executeUpdate("COPY copy_rejects (i, v) FROM LOCAL '" + first + "', '" + second
                    + "' DELIMITER ',' NULL 'NULL' REJECTED DATA '" + rejected + "' EXCEPTIONS '" + exceptions + "'"));
            // NULL 'NULL' turns the literal text NULL into SQL null, so row 2 shows "null".
            assertEquals("1=x;2=null;4=w;", rows(st, "copy_rejects"));
            assertEquals("bad,y\n3,z,extra\n", Files.readString(rejected));
            String reasons = Files.readString(exceptions);
            // Row numbers run on across the files: the second line of b.txt follows the two lines
            // of a.txt, so it is Row 4.
            assertTrue(reasons.startsWith("Row 2: ") && reasons.contains("\nRow 4: "), reasons);
        }
    }

    @Test
    void copyFailsWithoutTouchingTheTable() throws Exception {
        Path data = Files.writeString(dir.resolve("ok.txt"), "1|one\n");
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            createTable(st, "copy_fails");
            SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate(
                    "COPY copy_fails FROM LOCAL '" + data + "', '" + dir.resolve("missing.txt") + "'"));
            assertTrue(e.getMessage().contains("missing.txt"), e.getMessage());
            assertEquals("", rows(st, "copy_fails"));
        }
        // With disablecopylocal set, COPY LOCAL is refused and the table stays empty.
        try (Connection conn = StandIn.connect("disablecopylocal", "true"); Statement st = conn.createStatement()) {
            assertThrows(SQLException.class, () -> st.executeUpdate("COPY copy_fails FROM LOCAL '" + data + "'"));
            assertEquals("", rows(st, "copy_fails"));
        }
    }
}
