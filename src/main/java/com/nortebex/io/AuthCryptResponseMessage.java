package com.nortebex.io;

import java.io.IOException;

/**
 * A request for crypt() authentication ('R' subtype 4), which the driver refuses. Layout: PG, a 2-byte salt, skipped.
 */
public final class AuthCryptResponseMessage extends ResponseMessage {

    protected AuthCryptResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The salt is read past and discarded, so the stream lands on the next message.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthCrypt;
    }
}
