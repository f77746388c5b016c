/*
 * Maps each diagnostic state to the five-character SQLSTATE that ErrorException copies for errors
 * the client raises.
 */
package com.nortebex.support.exceptions;

/**
 * Diagnostic states of driver errors, each with its SQLSTATE.
 */
public enum DiagState {
    /**
     * SQLSTATE class 08 covers connection errors, HY covers general and sequence errors, and 28
     * covers authorization.
     */
    DIAG_CLIENT_CANT_CONNECT("08001"),
    DIAG_CONN_TIMEOUT_EXPIRED("HYT01"),
    DIAG_FUNC_SQNCE_ERR("HY010"),
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_CONN_DOES_NOT_EXIST("08003"),
    DIAG_COMM_LINK_FAILURE("08S01"),
    DIAG_INVALID_AUTH_SPEC("28000");

    private final String m_sqlState;

    DiagState(String sqlState) {
        m_sqlState = sqlState;
    }

    public String getSqlState() {
        return m_sqlState;
    }
}
