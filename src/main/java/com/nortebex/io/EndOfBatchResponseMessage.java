package com.nortebex.io;

import java.io.IOException;

/**
 * ServerEndOfBatch 'J': the server has loaded one file of a COPY ... FROM LOCAL. Layout (non-PG): no body.
 */
public final class EndOfBatchResponseMessage extends ResponseMessage {

    protected EndOfBatchResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // No body is expected, and any bytes are skipped so the next message starts on its type
        // byte.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.ServerEndOfBatch;
    }
}
