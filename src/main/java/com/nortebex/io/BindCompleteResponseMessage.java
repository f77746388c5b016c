/*
 * Consumes a BindComplete reply, which only confirms a Bind; buildMessage skips the length the
 * caller reports, so no part of the body is kept.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * BindComplete '2'. Layout: PG, no body.
 */
public final class BindCompleteResponseMessage extends ResponseMessage {

    protected BindCompleteResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.BindComplete;
    }
}
