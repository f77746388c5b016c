package com.nortebex.support.exceptions;

import com.nortebex.dsi.core.impl.DSIMessageSource;

import java.util.Locale;

/**
 * A driver error. It carries either a message key of VMessageKey with its parameters (rendered
 * through the messages file by getMessage) or a literal message, plus a SQLSTATE (from the
 * DiagState, or given directly for server errors) and the server's native error code (0 for
 * client errors).
 */
public class ErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    private final DiagState m_diagState;
    private final String m_sqlState;
    private final int m_componentId;
    private final String m_messageKey;
    private final String[] m_params;
    private final int m_nativeErrorCode;

    public ErrorException(DiagState diagState, int componentId, String messageKey) {
        this(diagState, componentId, messageKey, null, null);
    }

    public ErrorException(DiagState diagState, int componentId, String messageKey, Throwable cause) {
        this(diagState, componentId, messageKey, null, cause);
    }

    /**
     * @param componentId message component id (101 for the driver's messages)
     * @param messageKey  a VMessageKey name, or a literal message
     * @param params      parameters {0}.. of the message, may be null
     */
    public ErrorException(DiagState diagState, int componentId, String messageKey, String[] params, Throwable cause) {
        // Throwable keeps the raw key; getMessage below renders it.
        super(messageKey, cause);
        m_diagState = diagState;
        // A null diagState throws NullPointerException here.
        m_sqlState = diagState.getSqlState();
        m_componentId = componentId;
        m_messageKey = messageKey;
        m_params = params;
        m_nativeErrorCode = 0;
    }

    /** An error the server reported: its SQLSTATE, vendor code and message text. */
    public ErrorException(String sqlState, int nativeErrorCode, String message) {
        super(message);
        m_diagState = DiagState.DIAG_GENERAL_ERROR;
        // A null server SQLSTATE becomes HY000. For example, ErrorException(null, 1234,
        // "x").getSqlState() gives "HY000".
        m_sqlState = sqlState == null ? DiagState.DIAG_GENERAL_ERROR.getSqlState() : sqlState;
        // Component 0 and no parameters; the server's text is also the key getMessage passes on.
        m_componentId = 0;
        m_messageKey = message;
        m_params = null;
        m_nativeErrorCode = nativeErrorCode;
    }

    public DiagState getDiagState() {
        return m_diagState;
    }

    public String getSqlState() {
        return m_sqlState;
    }

    public int getNativeErrorCode() {
        return m_nativeErrorCode;
    }

    /** The rendered message; a literal message that is no key is returned as is. */
    @Override
    public String getMessage() {
        // Rendered on each call in the default locale at that moment. The cast passes params as
        // the varargs array itself, so null stays null.
        return DSIMessageSource.getInstance().loadMessage(Locale.getDefault(), m_componentId, m_messageKey, (Object[])m_params);
    }
}
