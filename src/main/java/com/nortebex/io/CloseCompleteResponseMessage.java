/*
 * Consumes a CloseComplete reply, which only confirms a Close; buildMessage skips the length the
 * caller reports, so no part of the body is kept.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * CloseComplete '3'. Layout: PG, no body.
 */
public final class CloseCompleteResponseMessage extends ResponseMessage {

    protected CloseCompleteResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.CloseComplete;
    }
}
