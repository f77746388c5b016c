/*
 * Reports a connection property id that has no value as an ErrorException with the general-error
 * diagnostic state, built from a message key and parameters.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A connection property id has no value.
 */
public class BadPropertyKeyException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public BadPropertyKeyException(int componentId, String messageKey, String... params) {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, params, null);
    }
}
