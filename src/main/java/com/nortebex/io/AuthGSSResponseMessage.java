package com.nortebex.io;

import java.io.IOException;

/**
 * A request to start GSS authentication ('R' subtype 7). Layout: PG, no body.
 */
public final class AuthGSSResponseMessage extends ResponseMessage {

    protected AuthGSSResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Skips whatever length remains, so the stream stays aligned on the next message.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthGSS;
    }
}
