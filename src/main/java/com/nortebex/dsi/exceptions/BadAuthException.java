package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * Signing in cannot go on: credentials missing, expired or refused (SQLSTATE 28000).
 */
public class BadAuthException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public BadAuthException(int componentId, String messageKey, String... params) {
        // Its SQLSTATE class 28 makes ExceptionConverter produce an
        // SQLInvalidAuthorizationSpecException.
        super(DiagState.DIAG_INVALID_AUTH_SPEC, componentId, messageKey, params, null);
    }
}
