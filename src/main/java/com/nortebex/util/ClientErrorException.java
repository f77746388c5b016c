package com.nortebex.util;

import com.nortebex.support.exceptions.DiagState;

/**
 * A client-side error with a literal message (SQLSTATE HY000).
 */
public class ClientErrorException extends ClientException {
    private static final long serialVersionUID = 1L;

    public ClientErrorException(String message) {
        // The literal message goes to component 101 as its key.
        super(DiagState.DIAG_GENERAL_ERROR, message, null);
    }
}
