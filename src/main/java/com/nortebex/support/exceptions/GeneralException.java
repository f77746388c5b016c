/*
 * A shortcut for an ErrorException with DIAG_GENERAL_ERROR and no cause, passing the varargs on as
 * message parameters.
 */
package com.nortebex.support.exceptions;

/**
 * A general driver error (SQLSTATE HY000).
 */
public class GeneralException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public GeneralException(int componentId, String messageKey, String... params) {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, params, null);
    }
}
