/*
 * Checks the session state of a connection. This covers settings passed as connection properties,
 * client info properties and their length limit, and server notices that surface as SQLWarning
 * chains on either the statement or the connection. The value helper runs a query and returns the
 * first column of its first row as a string, failing the test when there is no row.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.ClientInfoStatus;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class SessionTest {
    private static String value(Statement st, String sql) throws SQLException {
        try (ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void settingsAtConnectAreInEffect() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            // The schema and table are created on one connection so that the next connection's
            // search path can find them.
            st.execute("create schema if not exists sess_a");
            st.execute("create table sess_a.only_here (i int)");
        }
        // searchpath puts sess_a first, so getSchema reports it and the unqualified only_here
        // resolves. connsettings runs a statement at connect, creating the temporary table that
        // the probe below finds.
        try (Connection conn = StandIn.connect("searchpath", "sess_a, public", "sessiontimezone", "America/Chicago",
                "sessionlabel", "my-label", "connsettings", "create local temporary table sess_probe (i int)");
             Statement st = conn.createStatement()) {
            assertEquals("sess_a", conn.getSchema());
            assertEquals(0, Integer.parseInt(value(st, "select count(*) from only_here")));
            assertEquals("America/Chicago", value(st, "select setting_value from information_schema.settings where setting_name = 'TIME ZONE'"));
            // The sessionlabel property is read back as the APPLICATIONNAME client info.
            assertEquals("my-label", conn.getClientInfo("APPLICATIONNAME"));
            assertEquals(0, Integer.parseInt(value(st, "select count(*) from sess_probe")));

            conn.setSchema("public");
            assertEquals("public", conn.getSchema());
            // Once the schema is public, the unqualified only_here no longer resolves.
            assertThrows(SQLException.class, () -> st.executeQuery("select * from only_here"));
            // The catalog is the database named in the URL. With threepartnaming false, getCatalog
            // returns null instead.
            assertEquals("testdb", conn.getCatalog());
        }
        try (Connection conn = StandIn.connect("threepartnaming", "false")) {
            assertNull(conn.getCatalog());
        }
    }

    @Test
    void clientInfo() throws SQLException {
        try (Connection conn = StandIn.connect()) {
            conn.setClientInfo("APPLICATIONNAME", "app-1");
            assertEquals("app-1", conn.getClientInfo("APPLICATIONNAME"));
            String longUser = "u".repeat(300);
            conn.setClientInfo("CLIENTUSER", longUser);
            // A 300-character value is kept as its first 255 characters, the same MAX_LEN that the
            // metadata reports below.
            assertEquals(longUser.substring(0, 255), conn.getClientInfo("CLIENTUSER"));

            Properties all = conn.getClientInfo();
            assertEquals("app-1", all.getProperty("APPLICATIONNAME"));
            assertEquals(255, all.getProperty("CLIENTUSER").length());

            try (ResultSet rs = conn.getMetaData().getClientInfoProperties()) {
                int found = 0;
                while (rs.next()) {
                    if (rs.getString("NAME").equals("CLIENTUSER") || rs.getString("NAME").equals("APPLICATIONNAME")) {
                        assertEquals(255, rs.getInt("MAX_LEN"));
                        found++;
                    }
                }
                // Both names must appear in the metadata, each with a limit of 255.
                assertEquals(2, found);
            }

            // setClientInfo(Properties) clears what it does not name
            conn.setClientInfo(new Properties());
            assertNull(conn.getClientInfo("CLIENTUSER"));

            conn.close();
            // After close, setting a single property throws, with that property marked
            // REASON_UNKNOWN.
            SQLClientInfoException e = assertThrows(SQLClientInfoException.class,
                    () -> conn.setClientInfo("APPLICATIONNAME", "x"));
            assertEquals(ClientInfoStatus.REASON_UNKNOWN, e.getFailedProperties().get("APPLICATIONNAME"));
            Properties both = new Properties();
            both.setProperty("APPLICATIONNAME", "a");
            both.setProperty("CLIENTUSER", "b");
            e = assertThrows(SQLClientInfoException.class, () -> conn.setClientInfo(both));
            // The Properties form reports every name it was given as failed.
            assertEquals(both.stringPropertyNames(), e.getFailedProperties().keySet());
        }
    }

    @Test
    void noticesBecomeWarnings() throws SQLException {
        try (Connection conn = StandIn.connect(); Statement st = conn.createStatement()) {
            // Pointing the search path at a missing schema produces a notice. It lands on the
            // statement as SQLState 01000, the general warning class, and not on the connection.
            st.execute("set search_path to sess_nowhere");
            SQLWarning w = st.getWarnings();
            assertEquals("01000", w.getSQLState());
            assertTrue(w.getMessage().contains("sess_nowhere"));
            assertNull(conn.getWarnings());
            st.clearWarnings();
            assertNull(st.getWarnings());

            conn.setSchema("sess_nowhere_too");
            // A notice caused by setSchema lands on the connection instead.
            assertTrue(conn.getWarnings().getMessage().contains("sess_nowhere_too"));
            // the connection stays usable
            assertEquals("1", value(st, "select 1"));
            // Neither setSchema's notice nor the new query put a warning on the statement.
            assertNull(st.getWarnings());
        }
        // a bad setting at connect is a warning on the connection
        try (Connection conn = StandIn.connect("resultbuffersize", "lots")) {
            SQLWarning w = conn.getWarnings();
            assertEquals("01S00", w.getSQLState());
            assertTrue(w.getMessage().contains("resultbuffersize"), w.getMessage());
        }
    }
}
