package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

/**
 * Bind 'B'. Layout: PG, String portal, String statement, Int16 1, Int16 0 (all parameters in
 * text format) or Int16 n, Int16[n] format per parameter (0 text, 1 binary: the binary forms of
 * result values: BOOLEAN 1 byte, INTEGER Int64, FLOAT IEEE double, binary kinds raw), Int16 n, per parameter
 * Int32 length (-1 = NULL) and its bytes, Int16 1, Int16 result format (0 text, 1 binary).
 */
public final class BindRequestMessage extends RequestMessage {
    private final String m_portalName;
    private final String m_statementName;
    private final byte[][] m_parameterValues;
    private final int[] m_parameterFormats;
    private final int m_resultFormat;

    /**
     * @param parameterValues the text form of each parameter; a null entry is NULL.
     * @param resultFormat 0 text, 1 binary.
     */
    public BindRequestMessage(String portalName, String statementName, byte[][] parameterValues, int resultFormat) {
        this(portalName, statementName, parameterValues, null, resultFormat);
    }

    /** @param parameterFormats 0 text or 1 binary per parameter; null: all text. */
    public BindRequestMessage(String portalName, String statementName, byte[][] parameterValues, int[] parameterFormats, int resultFormat) {
        // A null becomes one format code 0, which declares every parameter text.
        m_parameterFormats = parameterFormats == null ? new int[] {0} : parameterFormats;
        m_portalName = portalName;
        m_statementName = statementName;
        // A null value array sends a parameter count of 0.
        m_parameterValues = parameterValues == null ? new byte[0][] : parameterValues;
        m_resultFormat = resultFormat;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        // Names are encoded first so the length counts bytes, not chars, for non-ASCII names.
        byte[] portal = ProtocolUtils.encodeUTF8(m_portalName);
        byte[] statement = ProtocolUtils.encodeUTF8(m_statementName);
        // Counts the length word, each name plus its zero terminator, and all counts and codes,
        // but not the 'B' byte; portal "", statement "s1", formats {0} and no values give 18.
        int length = 4 + portal.length + 1 + statement.length + 1 + 2 + 2 * m_parameterFormats.length + 2 + 4;
        for (byte[] value : m_parameterValues) {
            // A NULL value adds only its 4-byte length word.
            length += 4 + (value == null ? 0 : value.length);
        }
        vstream.SendChar('B');
        vstream.SendInteger4(length);
        vstream.SendString(portal);
        vstream.SendString(statement);
        vstream.SendInteger2(m_parameterFormats.length);
        for (int format : m_parameterFormats) {
            vstream.SendInteger2(format);
        }
        vstream.SendInteger2(m_parameterValues.length);
        for (byte[] value : m_parameterValues) {
            if (value == null) {
                // Length -1 marks SQL NULL, and no value bytes follow.
                vstream.SendInteger4(-1);
            } else {
                vstream.SendInteger4(value.length);
                vstream.Send(value);
            }
        }
        // One result format code, applied to every result column.
        vstream.SendInteger2(1);
        vstream.SendInteger2(m_resultFormat);
    }

    @Override
    public MessageType getType() {
        return MessageType.Bind;
    }

    @Override
    public Object[] getDebugInfo() {
        // Only the parameter count is included, not the values.
        return new Object[]{getType(), m_portalName, m_statementName, m_parameterValues.length + " parameters"};
    }
}
