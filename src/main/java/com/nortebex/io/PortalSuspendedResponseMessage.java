package com.nortebex.io;

import java.io.IOException;

/**
 * PortalSuspended 's': Execute stopped at its row limit. Layout: PG, no body.
 */
public final class PortalSuspendedResponseMessage extends ResponseMessage {

    protected PortalSuspendedResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // No body, so the length is 0, and skipping keeps the stream aligned.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.PortalSuspended;
    }
}
