package com.nortebex.io;

import java.io.IOException;

/**
 * MarsRequest '_' (non-PG). Layout: Int32 result id (from MarsResponseMessage), Int32 bytes.
 * With bytes greater than 0 the server sends the result's next DataRows until their message
 * bodies reach that many bytes (at least one row), then PortalSuspended 's' when rows remain, else
 * CommandComplete and forgets the result; bytes 0 drops the result (CommandComplete). Then
 * ReadyForQuery; an unknown id gets ErrorResponse and ReadyForQuery.
 */
public final class MarsRequestMessage extends RequestMessage {
    private final int m_resultId;
    private final int m_bytes;

    public MarsRequestMessage(int resultId, int bytes) {
        m_resultId = resultId;
        m_bytes = bytes;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('_');
        // The length is fixed at 4 for itself plus two Int32 fields, which makes 12.
        vstream.SendInteger4(12);
        vstream.SendInteger4(m_resultId);
        // 0 drops the result without fetching. A positive value caps the DataRow bodies returned,
        // yet at least one row still comes back.
        vstream.SendInteger4(m_bytes);
    }

    @Override
    public MessageType getType() {
        return MessageType.MarsRequest;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_resultId, m_bytes};
    }
}
