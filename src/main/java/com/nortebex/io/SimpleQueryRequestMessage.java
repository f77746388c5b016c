/*
 * Builds a simple Query request. send writes the type byte, the length and the NUL-terminated
 * UTF-8 SQL into the buffer, and the caller flushes it.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

/**
 * Query 'Q'. Layout: PG, String sql.
 */
public final class SimpleQueryRequestMessage extends RequestMessage {
    private final String m_sql;

    public SimpleQueryRequestMessage(String sql) {
        m_sql = sql;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        byte[] sql = ProtocolUtils.encodeUTF8(m_sql);
        vstream.SendChar('Q');
        // The length counts itself, the UTF-8 bytes and the NUL, so "SELECT 1" gives 4+8+1 = 13.
        vstream.SendInteger4(4 + sql.length + 1);
        vstream.SendString(sql);
    }

    @Override
    public MessageType getType() {
        return MessageType.SimpleQuery;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_sql};
    }
}
