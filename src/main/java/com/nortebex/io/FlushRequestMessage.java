package com.nortebex.io;

import java.io.IOException;

/**
 * Flush 'H': the server sends what it has buffered. Layout: PG, Int32 4.
 */
public final class FlushRequestMessage extends RequestMessage {

    public FlushRequestMessage() {
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('H');
        // The length counts only itself, because there is no body.
        vstream.SendInteger4(4);
    }

    @Override
    public MessageType getType() {
        return MessageType.Flush;
    }
}
