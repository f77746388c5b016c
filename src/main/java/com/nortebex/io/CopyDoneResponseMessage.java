package com.nortebex.io;

import java.io.IOException;

/**
 * CopyDone 'c' from the server. Layout: PG, no body.
 */
public final class CopyDoneResponseMessage extends ResponseMessage {

    protected CopyDoneResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // With no body the length is 0 and nothing is read, and any stray bytes are skipped so the
        // next read starts on a message boundary.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.ServerCopyDone;
    }
}
