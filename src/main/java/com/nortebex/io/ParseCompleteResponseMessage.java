/*
 * Reads ParseComplete, which has no body; buildMessage skips any announced bytes so the next
 * message starts aligned.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * ParseComplete '1'. Layout: PG, no body.
 */
public final class ParseCompleteResponseMessage extends ResponseMessage {

    protected ParseCompleteResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.ParseComplete;
    }
}
