package com.nortebex.support.exceptions;

/**
 * A connection failure that retrying will not mend (becomes SQLNonTransientConnectionException).
 */
public class NonTransientConnectionException extends ErrorException {
    private static final long serialVersionUID = 1L;

    /**
     * The diag state sets the SQLSTATE, e.g. DIAG_COMM_LINK_FAILURE gives 08S01.
     */
    public NonTransientConnectionException(DiagState diagState, int componentId, String messageKey, String[] params, Throwable cause) {
        super(diagState, componentId, messageKey, params, cause);
    }

    /** A failure to connect (SQLSTATE 08001). */
    public NonTransientConnectionException(int componentId, String messageKey, String... params) {
        // Always SQLSTATE 08001, with no cause.
        super(DiagState.DIAG_CLIENT_CANT_CONNECT, componentId, messageKey, params, null);
    }
}
