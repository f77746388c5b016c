package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A connection property was given a value it cannot take.
 */
public class BadAttrValException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public BadAttrValException(int componentId, String messageKey, String... params) {
        // Raised with the general-error state and no cause attached.
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, params, null);
    }
}
