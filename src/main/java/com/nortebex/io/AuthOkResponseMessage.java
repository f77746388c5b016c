/*
 * Consumes the authentication-succeeded reply by skipping the length bytes the caller passes,
 * since the message has no body to keep; getType identifies it as AuthOk.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * Authentication succeeded ('R' subtype 0). Layout: PG, no body.
 */
public final class AuthOkResponseMessage extends ResponseMessage {

    protected AuthOkResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthOk;
    }
}
