/*
 * Maps the driver's exceptions, conversion failures and warnings onto java.sql types through one
 * shared instance. toSQLException(Exception, ...) logs first, passes an SQLException through, and
 * wraps any other non-ErrorException as HY000. For an ErrorException it tests five kind subclasses
 * in turn before falling back to the SQLSTATE-class switch in the string overload. That overload
 * picks a java.sql subclass from the first two characters of the SQLSTATE and otherwise gives a
 * plain SQLException. The class holds no mutable state.
 */
package com.nortebex.exceptions;

import com.nortebex.dsi.exceptions.ConversionFailed;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;
import com.nortebex.support.exceptions.FailedPropertiesReason;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.support.exceptions.NonTransientConnectionException;
import com.nortebex.support.exceptions.QueryTimeoutException;
import com.nortebex.support.exceptions.RecoverableException;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the driver's exceptions and warnings into their java.sql counterparts.
 */
public final class ExceptionConverter {
    /**
     * Generic SQLSTATE for an exception that is not an ErrorException and so carries no state of
     * its own.
     */
    private static final String GENERAL_ERROR = "HY000";
    /**
     * Eager singleton: it is created once when the class loads, and no field of it ever changes.
     */
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    private ExceptionConverter() {
    }

    public static ExceptionConverter getInstance() {
        return s_instance;
    }

    /**
     * Converts and logs an exception. An SQLException is returned as is; an ErrorException gives
     * the java.sql subclass of its kind or SQLSTATE class, with its SQLSTATE, vendor code, message
     * and cause; any other exception gives an SQLException HY000 caused by it.
     * @param warningListener unused: a conversion raises no warning
     */
    public SQLException toSQLException(Exception e, IWarningListener warningListener, ILogger logger) {
        // Logging comes before every branch, so even an SQLException returned unchanged is logged.
        LogUtilities.logError(e, logger);
        if (e instanceof SQLException) {
            return (SQLException)e;
        }
        if (!(e instanceof ErrorException)) {
            // A null e reaches here too, because instanceof is false for null; the HY000 exception
            // is then built with a null message and a null cause.
            return new SQLException(e == null ? null : e.toString(), GENERAL_ERROR, e);
        }
        ErrorException ee = (ErrorException)e;
        String message = ee.getMessage();
        String sqlState = ee.getSqlState();
        int code = ee.getNativeErrorCode();
        // With no cause of its own, the ErrorException itself becomes the cause, so the driver
        // exception stays reachable from the returned SQLException.
        Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
        // These kind checks run before the SQLSTATE switch, so the kind wins: a
        // QueryTimeoutException whose state is 08S01 gives SQLTimeoutException, not
        // SQLNonTransientConnectionException.
        if (ee instanceof ClientInfoException) {
            Map<String, ClientInfoStatus> failed = new HashMap<>();
            // Each failed property's reason is turned into its java.sql ClientInfoStatus. If there
            // are no entries, the result is an SQLClientInfoException with an empty map.
            for (Map.Entry<String, FailedPropertiesReason> entry : ((ClientInfoException)ee).getFailedProperties().entrySet()) {
                failed.put(entry.getKey(), entry.getValue().getClientInfoStatus());
            }
            return new SQLClientInfoException(message, sqlState, code, failed, cause);
        }
        if (ee instanceof InvalidAuthorizationException) {
            return new SQLInvalidAuthorizationSpecException(message, sqlState, code, cause);
        }
        if (ee instanceof NonTransientConnectionException) {
            return new SQLNonTransientConnectionException(message, sqlState, code, cause);
        }
        if (ee instanceof RecoverableException) {
            return new SQLRecoverableException(message, sqlState, code, cause);
        }
        if (ee instanceof QueryTimeoutException) {
            return new SQLTimeoutException(message, sqlState, code, cause);
        }
        // None of the kinds matched, so the SQLSTATE class decides. initCause is needed because
        // the string overload builds its exceptions without a cause.
        SQLException result = toSQLException(sqlState, message, code, ExceptionType.DEFAULT);
        result.initCause(cause);
        return result;
    }

    /**
     * Makes the java.sql exception for a SQLSTATE (DEFAULT: chosen by the SQLSTATE class).
     */
    public SQLException toSQLException(String sqlState, String message, int vendorCode, ExceptionType type) {
        // Only the two-character class counts: "42P01" gives "42" and an SQLSyntaxErrorException.
        // A null or one-character state becomes "", which falls through to the plain SQLException.
        String stateClass = sqlState == null || sqlState.length() < 2 ? "" : sqlState.substring(0, 2);
        switch (stateClass) {
        case "08":
            return new SQLNonTransientConnectionException(message, sqlState, vendorCode);
        case "0A":
            return new SQLFeatureNotSupportedException(message, sqlState, vendorCode);
        case "22":
            return new SQLDataException(message, sqlState, vendorCode);
        case "23":
            return new SQLIntegrityConstraintViolationException(message, sqlState, vendorCode);
        case "28":
            return new SQLInvalidAuthorizationSpecException(message, sqlState, vendorCode);
        case "40":
            return new SQLTransactionRollbackException(message, sqlState, vendorCode);
        case "42":
            return new SQLSyntaxErrorException(message, sqlState, vendorCode);
        default:
            return new SQLException(message, sqlState, vendorCode);
        }
    }

    /**
     * The exception for a value that cannot be converted to targetClassName (SQLSTATE 22018).
     * @param warningListener unused: a conversion raises no warning
     */
    public SQLException createConversionException(ConversionFailed e, String targetClassName, IWarningListener warningListener) {
        // 22018 is the standard invalid-character-value-for-cast state, whose class 22 matches
        // SQLDataException; the ConversionFailed is kept as the cause.
        return new SQLDataException("Cannot convert the value to " + targetClassName + ": " + e.getMessage(), "22018", e);
    }

    public SQLWarning toSQLWarning(Warning warning) {
        // Only the message, SQLSTATE and error code carry over; no further warning is chained.
        return new SQLWarning(warning.getMessage(), warning.getSqlState(), warning.getErrorCode());
    }
}
