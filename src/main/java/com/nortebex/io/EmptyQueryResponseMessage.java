/*
 * Reads EmptyQueryResponse, which carries nothing; buildMessage skips whatever body length was
 * announced so the next message starts aligned.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * EmptyQueryResponse 'I'. Layout: PG, no body.
 */
public final class EmptyQueryResponseMessage extends ResponseMessage {

    protected EmptyQueryResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.EmptyQuery;
    }
}
