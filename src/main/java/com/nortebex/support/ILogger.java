package com.nortebex.support;

/**
 * A log that LogUtilities writes to. Lines below the log's level are dropped.
 */
public interface ILogger {
    /** The most detailed level this log keeps; OFF keeps nothing. */
    LogLevel getLogLevel();

    /** True when the log keeps anything (its level is not OFF). */
    boolean isEnabled();

    /**
     * Writes one line.
     * @param level   level of the line (never OFF)
     * @param source  the class and method that logs, as "package.Class.method"
     * @param message the text
     */
    void log(LogLevel level, String source, String message);
}
