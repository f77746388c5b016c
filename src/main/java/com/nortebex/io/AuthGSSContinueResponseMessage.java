package com.nortebex.io;

import java.io.IOException;

/**
 * The next GSS token from the server ('R' subtype 8). Layout: PG, the rest of the body is the
 * token.
 */
public final class AuthGSSContinueResponseMessage extends ResponseMessage {
    private byte[] m_gssData;

    protected AuthGSSContinueResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The whole remaining body is the token; a zero length gives an empty array, never null.
        m_gssData = new byte[length];
        m_vStream.Receive(m_gssData, 0, length);
    }

    public byte[] getGSSData() {
        return m_gssData;
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthGSSContinue;
    }
}
