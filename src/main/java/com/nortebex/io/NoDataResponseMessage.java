/*
 * Reads NoData, which has no body; buildMessage skips any announced body bytes so the stream stays
 * aligned on the next message.
 */
package com.nortebex.io;

import java.io.IOException;

/**
 * NoData 'n'. Layout: PG, no body.
 */
public final class NoDataResponseMessage extends ResponseMessage {

    protected NoDataResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.NoData;
    }
}
