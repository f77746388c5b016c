package com.nortebex.io;

import java.io.IOException;

/**
 * LoadBalanceRequest, sent before TLS and Startup. Layout (non-PG), no type byte: Int32 8,
 * Int32 80936960. The reply is one byte: 'Y' followed by a LoadBalanceResponseMessage, or any
 * other byte to stay on this server.
 */
public final class LoadBalanceRequestMessage extends RequestMessage {
    /**
     * Sent where a Startup puts its Int32 protocol version, so the value must stay exactly this.
     */
    private static final int LOAD_BALANCE_REQUEST_CODE = 80936960;

    public LoadBalanceRequestMessage() {
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        // There is no type byte, and the length 8 counts itself plus the request code, as in
        // SSLRequest.
        vstream.SendInteger4(8);
        vstream.SendInteger4(LOAD_BALANCE_REQUEST_CODE);
    }

    @Override
    public MessageType getType() {
        return MessageType.LoadBalanceRequest;
    }
}
