package com.nortebex.support;

/**
 * Warnings the driver raises itself, with their SQLSTATE.
 */
public enum WarningCode {
    /**
     * Both codes are in SQLSTATE class 01, the warning class.
     */
    GENERAL_WARNING("01000"),
    INVALID_CONNECTION_STRING_ATTRIBUTE("01S00");

    private final String m_sqlState;

    WarningCode(String sqlState) {
        m_sqlState = sqlState;
    }

    public String getSqlState() {
        return m_sqlState;
    }
}
