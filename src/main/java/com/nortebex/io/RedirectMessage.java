package com.nortebex.io;

import java.io.IOException;

/**
 * Redirect 'r' (non-PG): the server moves the session to another node. It comes after AuthOk, in
 * place of the rest of the startup, and only to clients whose startup protocol_features has
 * "session_transfer_support":true. Layout: String host, Int32 port, Int64 session-info length,
 * session-info bytes (no NUL in them). The driver reconnects there with auth_category
 * SessionResume; the node asks with AuthSessionTransfer ('R' subtype 13, empty) and the driver
 * answers with a password message carrying the session info.
 */
public final class RedirectMessage extends ResponseMessage {

    private String m_destinationHost;
    private int m_destinationPort;
    private byte[] m_sessionInfo;

    protected RedirectMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_destinationHost = m_vStream.ReceiveString();
        m_destinationPort = m_vStream.ReceiveIntegerR(4);
        // The session-info length is read as an 8-byte integer and kept as an int; it must lie
        // between 0 and the message length before allocating.
        int sessionInfoLength = m_vStream.ReceiveIntegerR(8);
        if (sessionInfoLength < 0 || sessionInfoLength > length)
        {
            throw new IOException("Protocol Error. Invalid session info length.");
        }
        m_sessionInfo = new byte[sessionInfoLength];
        // The session bytes are opaque and returned as-is by getSessionInfo for the redirected
        // connection.
        m_vStream.Receive(m_sessionInfo, 0, sessionInfoLength);
    }

    public String getDestinationHost(){
        return m_destinationHost;
    }

    public int getDestinationPort(){
        return m_destinationPort;
    }

    public byte[] getSessionInfo() { return m_sessionInfo; }

    @Override
    public MessageType getType() {
        return MessageType.Redirect;
    }
}
