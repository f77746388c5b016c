package com.nortebex.io;

import java.io.IOException;

/**
 * A request for SCM credential authentication ('R' subtype 6), which the driver refuses. Layout: PG, no body.
 */
public final class AuthSCMResponseMessage extends ResponseMessage {

    protected AuthSCMResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Skips any body bytes, so the stream stays aligned for the next message.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthSCM;
    }
}
