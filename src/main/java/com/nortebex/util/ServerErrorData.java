package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;

import java.util.Map;

/**
 * The fields of an ErrorResponse or NoticeResponse: 'S' severity, 'C' SQLSTATE, 'M' message,
 * 'D' detail, 'H' hint and 'V' the vendor error code in decimal. Other fields are ignored.
 */
public class ServerErrorData {
    private final String m_severity;
    private final String m_sqlState;
    private final String m_message;
    private final String m_detail;
    private final String m_hint;
    private final int m_vendorCode;

    /**
     * Missing fields stay null. getMessage maps null to an empty string; the other getters pass
     * null on.
     */
    public ServerErrorData(Map<Character, String> fields) {
        m_severity = fields.get('S');
        m_sqlState = fields.get('C');
        m_message = fields.get('M');
        m_detail = fields.get('D');
        m_hint = fields.get('H');
        // 0 stands for no vendor code, whether 'V' is absent or is not a decimal int.
        int code = 0;
        try {
            String v = fields.get('V');
            if (v != null) {
                code = Integer.parseInt(v.trim());
            }
        } catch (NumberFormatException e) {
            // Not a number: no vendor code.
        }
        m_vendorCode = code;
    }

    /**
     * The exception for this error: SQLSTATE class 28 (invalid authorization) gives
     * InvalidAuthorizationException, anything else ErrorException.
     */
    public ErrorException buildException() {
        // startsWith("28") matches the whole class, e.g. 28000 and 28P01.
        if (m_sqlState != null && m_sqlState.startsWith("28")) {
            return new InvalidAuthorizationException(m_sqlState, m_vendorCode, getMessage());
        }
        return new ErrorException(m_sqlState, m_vendorCode, getMessage());
    }

    /** The vendor error code; 0 when the server sent none. */
    public int getErrorCode() {
        return m_vendorCode;
    }

    /** The SQLSTATE; null when the server sent none. */
    public String getSQLState() {
        return m_sqlState;
    }

    public String getMessage() {
        return m_message == null ? "" : m_message;
    }

    /** The severity: ERROR, FATAL, PANIC, ROLLBACK, WARNING, NOTICE, INFO. */
    public String getErrorLevel() {
        return m_severity;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // StringBuilder writes a null severity or SQLSTATE as the text null, e.g. "ERROR 0 (null):
        // msg".
        sb.append(m_severity).append(' ').append(m_vendorCode).append(" (").append(m_sqlState).append("): ").append(getMessage());
        if (m_detail != null) {
            sb.append(" DETAIL: ").append(m_detail);
        }
        if (m_hint != null) {
            sb.append(" HINT: ").append(m_hint);
        }
        return sb.toString();
    }
}
