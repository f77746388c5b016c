/*
 * Checks ARRAY and ROW values end to end against the shared test server. The values are read as
 * java.sql.Array and Struct, including nulls, nested arrays and rows inside rows. With complex
 * types turned off, the same columns arrive as VARCHAR JSON text, and that text matches what
 * getString returns when they are on.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ComplexTypesTest {
    @Test
    void arraysAndRowsReadBack() throws SQLException {
        // Binary transfer is turned on here, so the complex values are decoded on that path too.
        try (Connection conn = StandIn.connect("binarytransfer", "true"); Statement st = conn.createStatement()) {
            st.executeUpdate("drop table if exists complex");
            st.executeUpdate("create table complex (id int, a int array, s varchar(10) array, r row(n int, name varchar(10)))");
            st.executeUpdate("insert into complex values (1, array[1, 2, 3], array['x', 'y'], row(7, 'seven'))");
            try (PreparedStatement ps = conn.prepareStatement("select a, s, r from complex where id = ?")) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    Array a = rs.getArray("a");
                    // An int array reports BIGINT as its element type, so its elements come back
                    // as Long (1L), not Integer.
                    assertEquals(Types.BIGINT, a.getBaseType());
                    assertArrayEquals(new Object[] {1L, 2L, 3L}, (Object[]) a.getArray());
                    try (ResultSet elements = a.getResultSet()) {
                        assertTrue(elements.next());
                        // In the elements result set, column 1 is the 1-based element index and
                        // column 2 is the element value.
                        assertEquals(1, elements.getInt(1));
                        assertEquals(1L, elements.getLong(2));
                    }
                    Array s = rs.getArray(2);
                    assertEquals("VARCHAR", s.getBaseTypeName());
                    assertArrayEquals(new Object[] {"x", "y"}, (Object[]) s.getArray());
                    Struct r = (Struct) rs.getObject("r");
                    assertEquals("ROW", r.getSQLTypeName());
                    // The row's int field also decodes to a Long, so 7 is compared as 7L.
                    assertArrayEquals(new Object[] {7L, "seven"}, r.getAttributes());
                    assertEquals(Types.ARRAY, rs.getMetaData().getColumnType(1));
                    assertEquals(Types.STRUCT, rs.getMetaData().getColumnType(3));
                }
            }
        }
    }

    @Test
    void nullsNestedArraysAndComplexTypesOff() throws SQLException {
        // The four columns cover a null element, a ragged nested array, a null row field and a
        // time array, whose element stays text.
        String sql = "select array[1, null] n, array[array[1, 2], array[3]] nested, row(null, 2) r, array[time '12:34:56.5'] t";
        List<String> texts = new ArrayList<>();
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            for (int i = 1; i <= 4; i++) {
                // The getString texts are saved here so the connection with complex types off can
                // compare against them.
                texts.add(rs.getString(i));
            }
            assertArrayEquals(new Object[] {1L, null}, (Object[]) rs.getArray(1).getArray());
            Object[] nested = (Object[]) rs.getArray(2).getArray();
            assertEquals(2, nested.length);
            // Each inner array is itself an Array; the second has just one element, 3L.
            assertArrayEquals(new Object[] {3L}, (Object[]) ((Array) nested[1]).getArray());
            assertArrayEquals(new Object[] {null, 2L}, ((Struct) rs.getObject(3)).getAttributes());
        }
        // This connection asks for complex types off, so the same query comes back as JSON text
        // columns.
        try (Connection conn = StandIn.connect("requestcomplextypes", "false"); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(1));
            assertEquals("[1,null]", rs.getString(1));
            assertEquals("[[1,2],[3]]", rs.getString(2));
            // The time element stays a quoted JSON string, with the fraction left as written.
            assertEquals("[\"12:34:56.5\"]", rs.getString(4));
            // with complex types on, getString gives the same text
            for (int i = 1; i <= 4; i++) {
                assertEquals(rs.getString(i), texts.get(i - 1));
            }
        }
    }

    @Test
    void rowFieldsAreJdbcValues() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select cast(row(5, array['a', 'b'], row(6)) as row(k int, tags varchar(5) array, sub row(m int)))")) {
            assertTrue(rs.next());
            Object[] attributes = ((Struct) rs.getObject(1)).getAttributes();
            // An array field inside a row comes out as a java.sql.Array, the same as a top-level
            // array column.
            assertArrayEquals(new Object[] {"a", "b"}, (Object[]) ((Array) attributes[1]).getArray());
            assertArrayEquals(new Object[] {6L}, ((Struct) attributes[2]).getAttributes());
        }
    }
}
