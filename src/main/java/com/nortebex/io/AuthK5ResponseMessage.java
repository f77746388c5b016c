package com.nortebex.io;

import java.io.IOException;

/**
 * A request for Kerberos 4/5 authentication ('R' subtypes 1, 2), which the driver refuses. Layout: PG, no body.
 */
public final class AuthK5ResponseMessage extends ResponseMessage {

    protected AuthK5ResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Skips any body bytes, so the stream stays on message boundaries.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthK5;
    }
}
