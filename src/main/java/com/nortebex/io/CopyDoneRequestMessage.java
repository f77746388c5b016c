package com.nortebex.io;

import java.io.IOException;

/**
 * CopyDone 'c': the end of COPY FROM STDIN data. Layout: PG, Int32 4.
 */
public final class CopyDoneRequestMessage extends RequestMessage {

    public CopyDoneRequestMessage() {
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('c');
        // The length counts only itself, because there is no body.
        vstream.SendInteger4(4);
    }

    @Override
    public MessageType getType() {
        return MessageType.ClientCopyDone;
    }
}
