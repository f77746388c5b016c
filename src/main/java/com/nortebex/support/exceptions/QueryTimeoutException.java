package com.nortebex.support.exceptions;

/**
 * A statement error caused by its query timeout expiring (becomes SQLTimeoutException); keeps the
 * SQLSTATE, vendor code and message of the error the cancelled query gave.
 */
public class QueryTimeoutException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public QueryTimeoutException(ErrorException cause) {
        // The cause's message is rendered now, in the locale current at construction.
        super(cause.getSqlState(), cause.getNativeErrorCode(), cause.getMessage());
        // The server-error constructor takes no cause, so it is set here. This works because none
        // was set before.
        initCause(cause);
    }
}
