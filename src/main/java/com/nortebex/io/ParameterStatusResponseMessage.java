/*
 * Reads ParameterStatus, a setting name and its value, as two NUL-terminated UTF-8 strings that
 * are kept for the getters and the debug log.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * ParameterStatus 'S'. Layout: PG, String name, String value.
 */
public final class ParameterStatusResponseMessage extends ResponseMessage {
    private String m_name;
    private String m_value;

    protected ParameterStatusResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The name comes before the value on the wire, so these two reads must stay in this order.
        m_name = m_vStream.ReceiveString();
        m_value = m_vStream.ReceiveString();
    }

    public String getParameterName() {
        return m_name;
    }

    public String getParameterValue() {
        return m_value;
    }

    @Override
    public MessageType getType() {
        return MessageType.ParameterStatus;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_name, m_value};
    }
}
