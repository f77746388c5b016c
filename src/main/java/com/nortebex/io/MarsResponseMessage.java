package com.nortebex.io;

import java.io.IOException;

/**
 * MarsResponse '_'; the driver does not use its content. Layout (non-PG): any body, skipped.
 */
public final class MarsResponseMessage extends ResponseMessage {

    protected MarsResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.MarsResponse;
    }
}
