package com.nortebex.io;

import java.io.IOException;

/**
 * CopyData 'd' from the client. Layout: PG, the rest of the body is data. The buffer is sent as
 * it is when the message is sent, not copied.
 */
public final class CopyDataRequestMessage extends RequestMessage {
    /**
     * Held by reference, so the caller must leave this range unchanged until send has written it
     * to the stream.
     */
    private final byte[] m_buffer;
    private final int m_offset;
    private final int m_length;

    public CopyDataRequestMessage(byte[] buffer, int offset, int length) {
        m_buffer = buffer;
        m_offset = offset;
        m_length = length;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('d');
        // The length counts itself and the data but not the type byte, so 1000 data bytes give
        // 1004.
        vstream.SendInteger4(4 + m_length);
        vstream.Send(m_buffer, m_offset, m_length);
    }

    @Override
    public MessageType getType() {
        return MessageType.ClientCopyData;
    }
}
