package com.nortebex.support;

/**
 * Receives the warnings a connection or statement raises (they become the SQLWarning chain).
 */
public interface IWarningListener {
    void postWarning(Warning warning);
}
