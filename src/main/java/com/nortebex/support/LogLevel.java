package com.nortebex.support;

/**
 * Log levels, from OFF (nothing) to TRACE (everything). The ordinal is the numeric alias "0".."5".
 */
public enum LogLevel {
    /**
     * Order matters: includes and the numeric aliases use the ordinal, so moving or inserting a
     * constant changes both.
     */
    OFF,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE;

    /**
     * Parses a level name (any case) or its number "0".."5". Null or an unknown text gives OFF.
     */
    public static LogLevel getLogLevel(String level) {
        if (level == null) {
            return OFF;
        }
        String s = level.trim();
        for (LogLevel l : values()) {
            // "debug", " DEBUG " and "4" all give DEBUG.
            if (l.name().equalsIgnoreCase(s) || String.valueOf(l.ordinal()).equals(s)) {
                return l;
            }
        }
        return OFF;
    }

    /** True when a log at this level keeps a line of the given level. */
    public boolean includes(LogLevel lineLevel) {
        // A line at OFF is never kept. A log at OFF keeps nothing, since ERROR's ordinal 1 exceeds
        // OFF's 0.
        return lineLevel != OFF && lineLevel.ordinal() <= ordinal();
    }
}
