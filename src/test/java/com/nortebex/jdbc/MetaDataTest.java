/*
 * Checks DatabaseMetaData answers and the Statement quoting helpers against the local server.
 * createTables runs once before all tests and builds md_parent, md_child with a foreign key to it,
 * mdxchild and the view md_view; most catalog assertions depend on exactly these objects. column
 * reads one named column from a result set until its end and closes it, so a metadata call can be
 * passed straight in. labels reads the column labels without moving the cursor. Connection options
 * such as strictcatalogfiltering, threepartnaming and metadatacachelifetime change the answers, so
 * those tests open their own connections.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MetaDataTest {
    @BeforeAll
    static void createTables() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            st.execute("create table md_parent (id integer primary key, name varchar(30) not null)");
            st.execute("create table md_child (id integer primary key, parent_id integer references md_parent(id), amount numeric(10,2))");
            // Differs from md_child only where md_child has an underscore, so an unescaped _ in a
            // pattern matches both.
            st.execute("create table mdxchild (id integer)");
            st.execute("create view md_view as select id from md_parent");
        }
    }

    /** The values of one column, in row order. */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        // Closes the result set it is given, so callers must not use it afterwards.
        try (ResultSet r = rs) {
            while (r.next()) {
                values.add(r.getString(name));
            }
        }
        return values;
    }

    /**
     * Column positions are 1-based; the result set is neither moved nor closed.
     */
    private static List<String> labels(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            names.add(md.getColumnLabel(i));
        }
        return names;
    }

    @Test
    void columnsOfComplexAndLongTypes() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            st.execute("create table col_types (a int array, r row(n int), c clob)");
            // The Java literal becomes col\_types, so the escaped underscore matches only that
            // table; a null column pattern returns all three columns in order.
            try (ResultSet rs = conn.getMetaData().getColumns(null, "public", "col\\_types", null)) {
                assertTrue(rs.next());
                assertEquals(Types.ARRAY, rs.getInt("DATA_TYPE"));
                assertTrue(rs.next());
                assertEquals(Types.STRUCT, rs.getInt("DATA_TYPE"));
                assertTrue(rs.next());
                assertEquals(Types.LONGVARCHAR, rs.getInt("DATA_TYPE"));
                // A clob is reported as LONGVARCHAR with a size of 32000000.
                assertEquals(32000000, rs.getInt("COLUMN_SIZE"));
            }
        }
    }

    @Test
    void catalogCallsFindTablesAndKeys() throws SQLException {
        try (Connection conn = StandIn.connect()) {
            DatabaseMetaData md = conn.getMetaData();
            try (ResultSet rs = md.getTables(null, "public", "md_parent", new String[] {"TABLE"})) {
                assertEquals(Arrays.asList("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
                        "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"), labels(rs));
                assertTrue(rs.next());
                // The catalog reported for a table is the database name.
                assertEquals("testdb", rs.getString("TABLE_CAT"));
                assertEquals("public", rs.getString("TABLE_SCHEM"));
                assertEquals("TABLE", rs.getString("TABLE_TYPE"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getColumns(null, "public", "md\\_child", null)) {
                // The standard column layout has 24 columns, with DATA_TYPE fifth.
                assertEquals(24, rs.getMetaData().getColumnCount());
                assertEquals("DATA_TYPE", rs.getMetaData().getColumnLabel(5));
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
                // The integer id column is reported as BIGINT.
                assertEquals(Types.BIGINT, rs.getInt("DATA_TYPE"));
                // The primary key column is reported as not nullable, while parent_id reports YES
                // in IS_NULLABLE.
                assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
                assertTrue(rs.next());
                // Position 4 is COLUMN_NAME in the standard layout.
                assertEquals("parent_id", rs.getString(4));
                assertEquals("YES", rs.getString("IS_NULLABLE"));
                assertTrue(rs.next());
                assertEquals("amount", rs.getString("COLUMN_NAME"));
                assertEquals(Types.NUMERIC, rs.getInt("DATA_TYPE"));
                assertEquals("NUMERIC", rs.getString("TYPE_NAME"));
                // numeric(10,2) gives a size of 10 and 2 decimal digits, and it is the third
                // column.
                assertEquals(10, rs.getInt("COLUMN_SIZE"));
                assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
                assertEquals(3, rs.getInt("ORDINAL_POSITION"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getPrimaryKeys(null, "public", "md_parent")) {
                assertEquals(Arrays.asList("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"), labels(rs));
                assertTrue(rs.next());
                assertEquals("id", rs.getString("COLUMN_NAME"));
                // A key on one column has a single row, with KEY_SEQ 1.
                assertEquals(1, rs.getShort("KEY_SEQ"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getImportedKeys(null, "public", "md_child")) {
                assertEquals(14, rs.getMetaData().getColumnCount());
                assertTrue(rs.next());
                assertEquals("md_parent", rs.getString("PKTABLE_NAME"));
                assertEquals("id", rs.getString("PKCOLUMN_NAME"));
                assertEquals("md_child", rs.getString("FKTABLE_NAME"));
                assertEquals("parent_id", rs.getString("FKCOLUMN_NAME"));
                // A references clause with no rule of its own is reported as restrict and not
                // deferrable.
                assertEquals(DatabaseMetaData.importedKeyRestrict, rs.getInt("DELETE_RULE"));
                assertEquals(DatabaseMetaData.importedKeyNotDeferrable, rs.getInt("DEFERRABILITY"));
                assertFalse(rs.next());
            }
            assertEquals(Arrays.asList("md_child"), column(md.getExportedKeys(null, "public", "md_parent"), "FKTABLE_NAME"));
            assertEquals(Arrays.asList("parent_id"), column(md.getCrossReference(null, "public", "md_parent", null, "public", "md_child"), "FKCOLUMN_NAME"));
            // The order of arguments matters: parent then child finds the key, and child then
            // parent finds none.
            assertEquals(Arrays.asList(), column(md.getCrossReference(null, "public", "md_child", null, "public", "md_parent"), "FKCOLUMN_NAME"));
            try (ResultSet rs = md.getTypeInfo()) {
                assertEquals(18, rs.getMetaData().getColumnCount());
                boolean varchar = false;
                while (rs.next()) {
                    // The |= sets the flag once any row is a nullable, case-sensitive VARCHAR;
                    // later rows cannot clear it.
                    varchar |= "VARCHAR".equals(rs.getString("TYPE_NAME")) && Types.VARCHAR == rs.getInt("DATA_TYPE")
                            && rs.getBoolean("CASE_SENSITIVE") && DatabaseMetaData.typeNullable == rs.getShort("NULLABLE");
                }
                assertTrue(varchar);
            }
            assertEquals(Arrays.asList("id"), column(md.getBestRowIdentifier(null, "public", "md_child", DatabaseMetaData.bestRowSession, false), "COLUMN_NAME"));
            // With unique=false both id and parent_id appear; with unique=true only the primary
            // key id remains.
            assertEquals(Arrays.asList("id", "parent_id"), column(md.getIndexInfo(null, "public", "md_child", false, true), "COLUMN_NAME"));
            assertEquals(Arrays.asList("id"), column(md.getIndexInfo(null, "public", "md_child", true, true), "COLUMN_NAME"));
            assertEquals(Arrays.asList("type_code"), column(md.getFunctions(null, "v_catalog", "type%"), "FUNCTION_NAME"));
            assertEquals(Arrays.asList("", "P1"), column(md.getProcedureColumns(null, "v_catalog", "type_code", null), "COLUMN_NAME"));
            // All-null arguments return no rows here, yet the result keeps its 7 columns, and the
            // fifth is typed BIGINT.
            try (ResultSet rs = md.getUDTs(null, null, null, null)) {
                assertEquals(7, rs.getMetaData().getColumnCount());
                assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(5));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void patternsCatalogsAndTypes() throws SQLException {
        try (Connection conn = StandIn.connect()) {
            DatabaseMetaData md = conn.getMetaData();
            // The Java literal is a single backslash, the escape for _ and % in patterns.
            assertEquals("\\", md.getSearchStringEscape());
            // _ matches any one character unless escaped; % any run; null is no restriction.
            assertEquals(Arrays.asList("md_child", "mdxchild"), column(md.getTables(null, "public", "md_child", null), "TABLE_NAME"));
            assertEquals(Arrays.asList("md_child"), column(md.getTables(null, "public", "md\\_child", null), "TABLE_NAME"));
            // Tables come first in name order and the view comes last; the next two calls show the
            // order does not follow the types array.
            assertEquals(Arrays.asList("md_child", "md_parent", "mdxchild", "md_view"), column(md.getTables(null, "pub%", "md%", null), "TABLE_NAME"));
            assertEquals(Arrays.asList("md_view"), column(md.getTables(null, null, "md%", new String[] {"VIEW"}), "TABLE_NAME"));
            assertEquals(Arrays.asList("TABLE", "TABLE", "TABLE", "VIEW"), column(md.getTables(null, null, "md%", new String[] {"VIEW", "TABLE"}), "TABLE_TYPE"));
            // Column names take patterns too, so n% keeps only name.
            assertEquals(Arrays.asList("name"), column(md.getColumns(null, null, "md_parent", "n%"), "COLUMN_NAME"));
            // Key calls take names, not patterns; a quote in a value is just a character.
            assertEquals(Arrays.asList(), column(md.getPrimaryKeys(null, "public", "md%"), "COLUMN_NAME"));
            assertEquals(Arrays.asList(), column(md.getTables(null, null, "x' or '1'='1", null), "TABLE_NAME"));
            assertEquals(Arrays.asList("public"), column(md.getSchemas(null, "pub%"), "TABLE_SCHEM"));
            // containsAll allows other table types to be present as well.
            assertTrue(column(md.getTableTypes(), "TABLE_TYPE").containsAll(Arrays.asList("SYSTEM TABLE", "TABLE", "VIEW")));
            assertEquals(Arrays.asList("testdb"), column(md.getCatalogs(), "TABLE_CAT"));
            // Without strict filtering a catalog is not a restriction.
            assertEquals(1, column(md.getTables("otherdb", "public", "md_parent", null), "TABLE_NAME").size());
        }
        // With strict filtering the catalog argument must equal the database name, for table calls
        // and key calls alike.
        try (Connection conn = StandIn.connect("strictcatalogfiltering", "true")) {
            DatabaseMetaData md = conn.getMetaData();
            assertEquals(Arrays.asList(), column(md.getTables("otherdb", "public", "md_parent", null), "TABLE_NAME"));
            assertEquals(Arrays.asList("md_parent"), column(md.getTables("testdb", "public", "md_parent", null), "TABLE_NAME"));
            assertEquals(Arrays.asList(), column(md.getImportedKeys("otherdb", "public", "md_child"), "FK_NAME"));
        }
        // Without three-part naming no catalogs are reported; an empty string selects objects that
        // have no catalog, so TABLE_CAT is null and "testdb" matches nothing.
        try (Connection conn = StandIn.connect("threepartnaming", "false", "strictcatalogfiltering", "true")) {
            DatabaseMetaData md = conn.getMetaData();
            assertFalse(md.supportsCatalogsInDataManipulation());
            assertEquals(Arrays.asList(), column(md.getCatalogs(), "TABLE_CAT"));
            assertEquals(Arrays.asList((String) null), column(md.getTables("", "public", "md_parent", null), "TABLE_CAT"));
            assertEquals(Arrays.asList(), column(md.getTables("testdb", "public", "md_parent", null), "TABLE_CAT"));
        }
    }

    @Test
    void cachedRowsLastTheCacheLifetime() throws SQLException {
        // Lifetime 300 keeps the first empty answer cached, while 0 asks the server each time;
        // each lifetime uses its own table name, so one run cannot feed the other.
        for (String lifetime : new String[] {"300", "0"}) {
            try (Connection conn = StandIn.connect("metadatacachelifetime", lifetime); Statement st = conn.createStatement()) {
                String table = "cached_meta_" + lifetime;
                // Dropping first makes the first lookup empty even when the table is left over
                // from an earlier run.
                st.executeUpdate("drop table if exists " + table);
                try (ResultSet rs = conn.getMetaData().getTables(null, null, table, null)) {
                    assertFalse(rs.next());
                }
                st.executeUpdate("create table " + table + " (i int)");
                try (ResultSet rs = conn.getMetaData().getTables(null, null, table, null)) {
                    // The new table is visible only when lifetime is "0"; with 300 the cached
                    // empty answer is returned again.
                    assertEquals("0".equals(lifetime), rs.next(), "lifetime " + lifetime);
                }
            }
        }
    }

    @Test
    void constantAnswers() throws SQLException {
        try (Connection conn = StandIn.connect()) {
            DatabaseMetaData md = conn.getMetaData();
            assertSame(conn, md.getConnection());
            assertEquals(StandIn.url(), md.getURL());
            assertEquals("dbadmin", md.getUserName());
            assertEquals(10, md.getDatabaseMajorVersion());
            assertEquals(3, md.getDatabaseMinorVersion());
            assertNotNull(md.getDatabaseProductName());
            assertNotNull(md.getDriverName());
            // The regex keeps the first two numbers of the version string, e.g. "3.1.7-x" becomes
            // "3.1", which must match the major and minor values.
            assertEquals(md.getDriverMajorVersion() + "." + md.getDriverMinorVersion(), md.getDriverVersion().replaceAll("^(\\d+\\.\\d+).*", "$1"));
            assertEquals(4, md.getJDBCMajorVersion());
            assertEquals(3, md.getJDBCMinorVersion());
            assertEquals("\"", md.getIdentifierQuoteString());
            assertEquals("schema", md.getSchemaTerm());
            assertEquals("catalog", md.getCatalogTerm());
            assertEquals(".", md.getCatalogSeparator());
            assertTrue(md.supportsCatalogsInDataManipulation());
            assertTrue(md.supportsSchemasInTableDefinitions());
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
            assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
            // Any one of the three identifier-case answers is accepted.
            assertTrue(md.supportsMixedCaseQuotedIdentifiers() || md.storesMixedCaseIdentifiers() || md.storesLowerCaseIdentifiers());
            assertEquals(128, md.getMaxColumnNameLength());
            assertTrue(md.supportsBatchUpdates());
            assertTrue(md.supportsUnionAll());
            assertTrue(md.getNumericFunctions().contains("ABS"));
            assertTrue(md.supportsConvert(Types.INTEGER, Types.VARCHAR));
            assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
        }
    }

    @Test
    void quotingOnStatements() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            // A plain lowercase name stays unquoted unless alwaysQuote is true; a space forces
            // quotes; a name already in quotes is returned unchanged.
            assertEquals("md_parent", st.enquoteIdentifier("md_parent", false));
            assertEquals("\"md_parent\"", st.enquoteIdentifier("md_parent", true));
            assertEquals("\"Order Date\"", st.enquoteIdentifier("Order Date", false));
            assertEquals("\"abc\"", st.enquoteIdentifier("\"abc\"", false));
            // Refused: an empty name, a bare or embedded quote, an unclosed quote, a NUL character
            // and 129 characters, one over the 128 reported as the maximum column name length.
            for (String bad : new String[] {"", "\"", "a\"b", "\"abc", "a\0b", "x".repeat(129)}) {
                assertThrows(SQLException.class, () -> st.enquoteIdentifier(bad, false), bad);
            }
            // A null name throws NullPointerException rather than SQLException.
            assertThrows(NullPointerException.class, () -> st.enquoteIdentifier(null, false));
            assertTrue(st.isSimpleIdentifier("a_1"));
            assertFalse(st.isSimpleIdentifier("1abc"));
            assertFalse(st.isSimpleIdentifier("a-b"));
            assertFalse(st.isSimpleIdentifier(""));
            // A single quote is doubled, and the N prefix marks a national character literal.
            assertEquals("'O''Neil'", st.enquoteLiteral("O'Neil"));
            assertEquals("N'O''Neil'", st.enquoteNCharLiteral("O'Neil"));
            // The quoted literal and label round-trip through a query, and the label with a space
            // can be read by name.
            try (ResultSet rs = st.executeQuery("select " + st.enquoteLiteral("it's") + " as " + st.enquoteIdentifier("Odd Name", false))) {
                assertTrue(rs.next());
                assertEquals("it's", rs.getString("Odd Name"));
            }
            st.close();
            // Once the statement is closed, even the quoting helper throws.
            assertThrows(SQLException.class, () -> st.enquoteIdentifier("a", false));
        }
    }
}
