package com.nortebex.io;

import java.io.IOException;

/**
 * The user's password was changed ('R' subtype 10). Layout (non-PG): no body.
 */
public final class AuthPasswordChangedResponseMessage extends ResponseMessage {

    protected AuthPasswordChangedResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Consumes the rest of the body, so the stream stays aligned on the next message.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthPasswordChanged;
    }
}
