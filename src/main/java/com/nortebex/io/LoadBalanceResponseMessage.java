package com.nortebex.io;

import java.io.IOException;

/**
 * The server's load-balance answer, read after the reply byte 'Y' and an Int32 length that
 * counts itself. Layout (non-PG): Int32 port, String host.
 */
public final class LoadBalanceResponseMessage extends ResponseMessage {
    private int m_port;
    private String m_host;

    protected LoadBalanceResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The port comes before the host on the wire, and reading them in the other order would
        // misparse both.
        m_port = m_vStream.ReceiveIntegerR(4);
        m_host = m_vStream.ReceiveString();
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    @Override
    public MessageType getType() {
        return MessageType.LoadBalanceResponse;
    }
}
