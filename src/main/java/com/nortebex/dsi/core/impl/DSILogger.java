package com.nortebex.dsi.core.impl;

import com.nortebex.support.ILogger;
import com.nortebex.support.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A connection's log file, logPath/logFileName. The level is OFF until set; the file is opened
 * (appending) on the first line at an enabled level, so a connection that logs nothing makes no
 * file. With a log package set, only lines from classes in that package are kept.
 */
public class DSILogger implements ILogger {
    private final String m_logFileName;
    /**
     * Volatile because getLogLevel and isEnabled read it without the lock.
     */
    private volatile LogLevel m_logLevel = LogLevel.OFF;
    private String m_logPackage = "";
    private String m_logPath = "";
    private PrintWriter m_writer;

    public DSILogger(String logFileName) {
        m_logFileName = logFileName;
    }

    public synchronized void setLogLevel(LogLevel level) {
        m_logLevel = level == null ? LogLevel.OFF : level;
    }

    @Override
    public LogLevel getLogLevel() {
        return m_logLevel;
    }

    /** Keeps only lines from classes whose name starts with this package (all when empty). */
    public synchronized void setLogPackage(String logPackage) {
        m_logPackage = logPackage == null ? "" : logPackage;
    }

    /** The directory of the log file; empty means the working directory. */
    public synchronized void setLogPath(String directory) {
        String path = directory == null ? "" : directory;
        // Only a changed directory closes the writer; the next logged line opens the file there.
        // The same path keeps the open file.
        if (!path.equals(m_logPath)) {
            closeWriter();
            m_logPath = path;
        }
    }

    @Override
    public boolean isEnabled() {
        return m_logLevel != LogLevel.OFF;
    }

    @Override
    public synchronized void log(LogLevel level, String source, String message) {
        // A null source passes the package filter; with an empty package every source passes,
        // since every name starts with "".
        if (!m_logLevel.includes(level) || (source != null && !source.startsWith(m_logPackage))) {
            return;
        }
        try {
            if (m_writer == null) {
                File file = m_logPath.isEmpty() ? new File(m_logFileName) : new File(m_logPath, m_logFileName);
                m_writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A failed open drops the line silently; m_writer stays null, so the next line tries
            // again.
            return;
        }
        // Local time in the JVM's default zone; a new formatter is made for each line.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        m_writer.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + source + ": " + message);
        // Flushed per line, so the file holds every line written so far.
        m_writer.flush();
    }

    private void closeWriter() {
        if (m_writer != null) {
            m_writer.close();
            m_writer = null;
        }
    }
}
