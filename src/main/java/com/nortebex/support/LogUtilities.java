package com.nortebex.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Static helpers that write to an ILogger. They never throw: a null logger, a logger at OFF or a
 * failing logger makes them do nothing.
 */
public final class LogUtilities {
    /**
     * Without options the walker gives class and method names, which is all the source needs.
     */
    private static final StackWalker s_walker = StackWalker.getInstance();

    private LogUtilities() {
    }

    /** Logs, at TRACE, entering the calling method with its arguments. */
    public static void logFunctionEntrance(ILogger logger, Object... args) {
        // Checked first so the argument text is built only when it will be kept.
        if (isLogged(logger, LogLevel.TRACE)) {
            // deepToString shows nested arrays by content. Null or no arguments log just
            // "Entering".
            log(logger, LogLevel.TRACE, "Entering" + (args == null || args.length == 0 ? "" : " " + Arrays.deepToString(args)));
        }
    }

    public static void logError(String message, ILogger logger) {
        log(logger, LogLevel.ERROR, message);
    }

    /** Logs an exception and its stack trace at ERROR. */
    public static void logError(Throwable t, ILogger logger) {
        // The stack trace is formatted only when ERROR is kept.
        if (isLogged(logger, LogLevel.ERROR)) {
            StringWriter sw = new StringWriter();
            if (t == null) {
                // A null throwable logs "null" instead of failing.
                sw.write("null");
            } else {
                t.printStackTrace(new PrintWriter(sw));
            }
            log(logger, LogLevel.ERROR, sw.toString().trim());
        }
    }

    public static void logWarning(String message, ILogger logger) {
        log(logger, LogLevel.WARNING, message);
    }

    public static void logInfo(String message, ILogger logger) {
        log(logger, LogLevel.INFO, message);
    }

    public static void logDebug(String message, ILogger logger) {
        log(logger, LogLevel.DEBUG, message);
    }

    private static boolean isLogged(ILogger logger, LogLevel level) {
        try {
            // A logger that throws here, or whose level is null, counts as off.
            return logger != null && logger.isEnabled() && logger.getLogLevel().includes(level);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void log(ILogger logger, LogLevel level, String message) {
        if (!isLogged(logger, level)) {
            return;
        }
        // Covers both the stack walk and the logger. The source is "?" when no frame lies outside
        // this class.
        try {
            // The first frame outside this class is the code that logs.
            String source = s_walker.walk(frames -> frames
                    .filter(f -> !f.getClassName().equals(LogUtilities.class.getName()))
                    .findFirst()
                    .map(f -> f.getClassName() + "." + f.getMethodName())
                    .orElse("?"));
            // level is never OFF here, since includes rejects OFF.
            logger.log(level, source, message);
        } catch (RuntimeException e) {
            // Logging must never break the driver.
        }
    }
}
