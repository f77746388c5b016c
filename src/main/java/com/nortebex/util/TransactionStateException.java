package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Telling the transaction state listener about a server-side commit or rollback failed.
 */
public class TransactionStateException extends ClientException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries the cause's diagnostic state and message, and keeps the cause itself.
     */
    public TransactionStateException(ErrorException cause) {
        super(cause.getDiagState(), cause.getMessage(), cause);
    }
}
