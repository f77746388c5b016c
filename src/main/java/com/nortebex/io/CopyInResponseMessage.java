package com.nortebex.io;

import java.io.IOException;

/**
 * CopyInResponse 'G': the server is ready for copy data. Layout: PG (Int8 format, Int16 n, Int16[n] column formats), skipped, as the driver sends the data as is.
 */
public final class CopyInResponseMessage extends ResponseMessage {

    protected CopyInResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The formats are not used, so the body is skipped whole to stay aligned on the next
        // message.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.CopyIn;
    }
}
