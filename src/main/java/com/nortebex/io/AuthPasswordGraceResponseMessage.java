package com.nortebex.io;

import java.io.IOException;

/**
 * The password is in its grace period ('R' subtype 11). Layout (non-PG): Int32 days left, skipped (the driver posts a fixed warning).
 */
public final class AuthPasswordGraceResponseMessage extends ResponseMessage {

    protected AuthPasswordGraceResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The days-left value is consumed unread, so the stream stays aligned on the next message.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthPasswordGrace;
    }
}
