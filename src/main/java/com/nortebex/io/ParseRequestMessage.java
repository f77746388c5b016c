/*
 * Builds a Parse request that prepares SQL under a statement name with optional parameter type
 * codes. send encodes the name and SQL as UTF-8, then writes the length, both strings, the count
 * and the codes into the buffer for the caller to flush.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

/**
 * Parse 'P'. Layout: PG, String statement name, String sql, Int16 n, Int32[n] parameter type
 * codes (0 = unknown).
 */
public final class ParseRequestMessage extends RequestMessage {
    private final String m_statementName;
    private final String m_sql;
    private final int[] m_parameterTypeOids;

    public ParseRequestMessage(String statementName, String sql, int[] parameterTypeOids) {
        m_statementName = statementName;
        m_sql = sql;
        // Turning null into an empty array lets send write a count of 0 and no codes.
        m_parameterTypeOids = parameterTypeOids == null ? new int[0] : parameterTypeOids;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        byte[] name = ProtocolUtils.encodeUTF8(m_statementName);
        byte[] sql = ProtocolUtils.encodeUTF8(m_sql);
        vstream.SendChar('P');
        // Name "s1", SQL "SELECT 1" and one type code give 4 + (2+1) + (8+1) + 2 + 4 = 22.
        vstream.SendInteger4(4 + name.length + 1 + sql.length + 1 + 2 + 4 * m_parameterTypeOids.length);
        vstream.SendString(name);
        vstream.SendString(sql);
        vstream.SendInteger2(m_parameterTypeOids.length);
        for (int oid : m_parameterTypeOids) {
            vstream.SendInteger4(oid);
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.Parse;
    }

    @Override
    public Object[] getDebugInfo() {
        // The type codes are left out of the debug output.
        return new Object[]{getType(), m_statementName, m_sql};
    }
}
