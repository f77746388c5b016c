package com.nortebex.dsi.core.interfaces;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Told when the server ends a transaction on its own (outside a commit or rollback call).
 */
public interface ITransactionStateListener {
    void notifyCommit() throws ErrorException;

    void notifyRollback() throws ErrorException;
}
