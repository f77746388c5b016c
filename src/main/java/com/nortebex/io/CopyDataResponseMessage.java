package com.nortebex.io;

import java.io.IOException;

/**
 * CopyData 'd' from the server; the driver does not copy out, so the data is skipped. Layout: PG, the rest of the body is data.
 */
public final class CopyDataResponseMessage extends ResponseMessage {

    protected CopyDataResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The whole body is dropped so that the stream stays on the next message's type byte.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.ServerCopyData;
    }
}
