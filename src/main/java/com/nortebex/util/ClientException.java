package com.nortebex.util;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * An error found by the driver itself, not by the server; the protocol needs no reset after it.
 */
public abstract class ClientException extends ErrorException {
    private static final long serialVersionUID = 1L;

    protected ClientException(DiagState diagState, String message, Throwable cause) {
        // 101 is the driver's message component.
        super(diagState, 101, message, null, cause);
    }

    protected ClientException(String sqlState, int errorCode, String message) {
        // Server-style: the vendor code is kept and the component is 0.
        super(sqlState, errorCode, message);
    }
}
