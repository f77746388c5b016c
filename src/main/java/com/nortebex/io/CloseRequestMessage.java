/*
 * Builds a Close request for a named statement or portal and writes it to a VStream in a single
 * send call. The kind and the name are fixed at construction, and send encodes the name as UTF-8
 * before writing it.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

/**
 * Close 'C'. Layout: PG, Byte1 'S' (statement) or 'P' (portal), String name.
 */
public final class CloseRequestMessage extends RequestMessage {
    private final char m_kind;
    private final String m_name;

    public CloseRequestMessage(char kind, String name) {
        m_kind = kind;
        m_name = name;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        byte[] name = ProtocolUtils.encodeUTF8(m_name);
        vstream.SendChar('C');
        // The length counts itself (4), the kind byte (1), the name bytes and the name's null
        // terminator: the name "s1" gives 4+1+2+1 = 8.
        vstream.SendInteger4(4 + 1 + name.length + 1);
        vstream.SendChar(m_kind);
        vstream.SendString(name);
    }

    @Override
    public MessageType getType() {
        return MessageType.Close;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_kind, m_name};
    }
}
