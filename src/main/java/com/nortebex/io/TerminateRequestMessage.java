/*
 * Builds Terminate, which ends the session. send writes only the type byte and the length 4, which
 * counts itself, since there is no body.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * Terminate 'X': the session ends. Layout: PG, Int32 4.
 */
public final class TerminateRequestMessage extends RequestMessage {

    public TerminateRequestMessage() {
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('X');
        vstream.SendInteger4(4);
    }

    @Override
    public MessageType getType() {
        return MessageType.Terminate;
    }
}
