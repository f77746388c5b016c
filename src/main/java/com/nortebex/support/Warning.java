/*
 * An immutable record of one warning, built either from a WarningCode or from an explicit SQLSTATE
 * and code, and read back through its getters.
 */
package com.nortebex.support;

/**
 * One warning: SQLSTATE, message and vendor error code (0 for the driver's own warnings).
 */
public class Warning {
    private final String m_sqlState;
    private final String m_message;
    private final int m_errorCode;

    public Warning(WarningCode code, String message) {
        this(code.getSqlState(), message, 0);
    }

    /**
     * Nothing is checked here, so a null SQLSTATE or message is passed through to the getters.
     */
    public Warning(String sqlState, String message, int errorCode) {
        m_sqlState = sqlState;
        m_message = message;
        m_errorCode = errorCode;
    }

    public String getSqlState() {
        return m_sqlState;
    }

    public String getMessage() {
        return m_message;
    }

    public int getErrorCode() {
        return m_errorCode;
    }
}
