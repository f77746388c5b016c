/*
 * Marks authentication failures of two kinds: those the driver finds, given by a diag state and a
 * message key, and those the server reports, which ServerErrorData builds for SQLSTATE class 28.
 */
package com.nortebex.support.exceptions;

/**
 * Authentication or authorization failed (becomes SQLInvalidAuthorizationSpecException).
 */
public class InvalidAuthorizationException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public InvalidAuthorizationException(DiagState diagState, int componentId, String messageKey, String[] params, Throwable cause) {
        super(diagState, componentId, messageKey, params, cause);
    }

    /** An authentication error the server reported. */
    public InvalidAuthorizationException(String sqlState, int nativeErrorCode, String message) {
        // A null SQLSTATE becomes HY000 in ErrorException.
        super(sqlState, nativeErrorCode, message);
    }
}
