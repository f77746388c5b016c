package com.nortebex.io;

import java.io.IOException;

/**
 * SSLRequest. Layout: PG, no type byte: Int32 8, Int32 80877103. The reply is one byte, 'S'
 * (start TLS) or 'N'.
 */
public final class SSLRequestMessage extends RequestMessage {
    private static final int SSL_REQUEST_CODE = 80877103;

    public SSLRequestMessage() {
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        // There is no type byte, and reads stay unbuffered so the one-byte reply is read alone
        // before TLS starts.
        vstream.SendInteger4(8);
        vstream.SendInteger4(SSL_REQUEST_CODE);
    }

    @Override
    public MessageType getType() {
        return MessageType.SSLRequest;
    }
}
