/*
 * Reads BackendKeyData and keeps the server process id and key for a later cancel; the getters
 * return them as read.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * BackendKeyData 'K', the values a CancelRequest needs. Layout: PG, Int32 process id, Int32 key.
 */
public final class KeyDataResponseMessage extends ResponseMessage {
    private int m_serverProcessId;
    private int m_key;

    protected KeyDataResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The process id comes first, so the order of these reads must match the wire.
        // ReceiveIntegerR(4) sign-extends, so a value with its top bit set becomes a negative int
        // with the same 32 bits.
        m_serverProcessId = m_vStream.ReceiveIntegerR(4);
        m_key = m_vStream.ReceiveIntegerR(4);
    }

    public int getServerProcessId() {
        return m_serverProcessId;
    }

    public int getKey() {
        return m_key;
    }

    @Override
    public MessageType getType() {
        return MessageType.KeyData;
    }
}
