package com.nortebex.io;

import java.io.IOException;

/**
 * EndOfBatch 'j': the end of one file's data in COPY ... FROM LOCAL. Layout (non-PG): Int32 4.
 */
public final class EndOfBatchRequestMessage extends RequestMessage {

    public EndOfBatchRequestMessage() {
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('j');
        // The length counts only itself, and one EndOfBatch follows each file's CopyData messages.
        vstream.SendInteger4(4);
    }

    @Override
    public MessageType getType() {
        return MessageType.ClientEndOfBatch;
    }
}
