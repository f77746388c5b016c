/*
 * Checks the connection's logging options. Each connection writes a single .log file into the
 * directory it is given, and the log level decides what that file holds. Debug writes protocol
 * lines marked "FE => " and "BE <= ", trace adds method-entry lines, error keeps failed statements
 * only, and off writes nothing. Each file is read only after its connection is closed.
 */
package com.nortebex.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {
    /** The one log file in dir (the connection names it); none of that name in the working directory. */
    private static String onlyLog(Path dir) throws IOException {
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".log"));
        // A log file of the same name in the working directory would mean the logpath option was
        // ignored.
        assertFalse(new File(files[0].getName()).exists());
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void debugLogHoldsProtocolTraces(@TempDir Path dir) throws Exception {
        try (Connection conn = StandIn.connect("loglevel", "debug", "logpath", dir.toString());
             Statement st = conn.createStatement()) {
            st.execute("select 'log_probe'");
        }
        String log = onlyLog(dir);
        assertTrue(log.contains("FE => "));
        assertTrue(log.contains("BE <= "));
        assertTrue(log.contains("log_probe"));
        // Debug must stop short of trace, so no TRACE lines appear.
        assertFalse(log.contains(" TRACE "));
    }

    @Test
    void levelsAndAliases(@TempDir Path dir) throws Exception {
        Path off = Files.createDirectory(dir.resolve("off"));
        try (Connection conn = StandIn.connect("loglevel", "off", "logpath", off.toString())) {
            conn.createStatement().execute("select 1");
        }
        // With logging off, the directory must stay empty even after a statement has run.
        assertEquals(0, off.toFile().list().length);

        // 5 is trace: function entrances too; set through the DataSource, for the JDBC layer only
        Path trace = Files.createDirectory(dir.resolve("trace"));
        DataSource ds = new DataSource();
        ds.setHost("127.0.0.1");
        ds.setPort(StandIn.SERVER.getPort());
        ds.setDatabase("testdb");
        // The DataSource takes the level as the number 5 and the directory and name space through
        // setters, not as URL options.
        ds.setLogLevel("5");
        ds.setLogDirectory(trace.toString());
        ds.setLogNameSpace("com.nortebex.jdbc");
        try (Connection conn = ds.getConnection("dbadmin", "secret")) {
            // A simple call that must show up as a traced entry into a com.nortebex.jdbc method.
            conn.setAutoCommit(false);
        }
        String log = onlyLog(trace);
        assertTrue(log.contains(" TRACE [main] com.nortebex.jdbc."));
        // The name space limits logging to the JDBC layer, so classes in the io package write
        // nothing.
        assertFalse(log.contains("com.nortebex.io."));

        // 1 is error: a failed statement is logged, traces are not
        Path error = Files.createDirectory(dir.resolve("error"));
        try (Connection conn = StandIn.connect("loglevel", "1", "logpath", error.toString());
             Statement st = conn.createStatement()) {
            assertThrows(SQLException.class, () -> st.execute("select * from log_no_such_table"));
        }
        log = onlyLog(error);
        assertTrue(log.contains("log_no_such_table"));
        // Protocol traces sit below the error level, so none are written.
        assertFalse(log.contains("FE => "));
    }
}
