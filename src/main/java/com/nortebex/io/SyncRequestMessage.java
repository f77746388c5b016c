package com.nortebex.io;

import java.io.IOException;

/**
 * Sync 'S'. Layout: PG, Int32 4. The sync id only labels the message in the log.
 */
public final class SyncRequestMessage extends RequestMessage {
    private final String m_syncId;

    public SyncRequestMessage(String syncId) {
        m_syncId = syncId;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('S');
        // The sync id is never sent, so on the wire this is only the type byte and a length of 4.
        vstream.SendInteger4(4);
    }

    @Override
    public MessageType getType() {
        return MessageType.Sync;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_syncId};
    }
}
