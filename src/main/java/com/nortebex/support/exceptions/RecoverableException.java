package com.nortebex.support.exceptions;

/**
 * A failure after which a new connection may succeed (becomes SQLRecoverableException).
 */
public class RecoverableException extends ErrorException {
    private static final long serialVersionUID = 1L;

    /**
     * Adds no state; only the type marks the error as recoverable.
     */
    public RecoverableException(DiagState diagState, int componentId, String messageKey, String[] params, Throwable cause) {
        super(diagState, componentId, messageKey, params, cause);
    }
}
