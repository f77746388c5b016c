package com.nortebex.io;

import java.io.IOException;

/**
 * A request for the cleartext password ('R' subtype 3). Layout: PG, no body.
 */
public final class AuthPasswordResponseMessage extends ResponseMessage {

    protected AuthPasswordResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Skips any body bytes, so the stream stays on message boundaries.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthPassword;
    }
}
