package com.nortebex.io;

import java.io.IOException;

/**
 * The user's password has expired ('R' subtype 9). Layout (non-PG): no body.
 */
public final class AuthPasswordExpiredResponseMessage extends ResponseMessage {

    protected AuthPasswordExpiredResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Consumes the rest of the body, so the stream stays aligned on the next message.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthPasswordExpired;
    }
}
