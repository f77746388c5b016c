package com.nortebex.io;

import java.io.IOException;

/**
 * CancelRequest, sent alone on a fresh connection. Layout: PG, no type byte: Int32 16,
 * Int32 80877102, Int32 process id, Int32 key (from KeyData).
 */
public final class CancelRequestMessage extends RequestMessage {
    private static final int CANCEL_REQUEST_CODE = 80877102;

    /**
     * Must be the pair the server gave this session in KeyData, or the cancel does not match it.
     */
    private final int m_serverProcId;
    private final int m_cancelKey;

    public CancelRequestMessage(int serverProcId, int cancelKey) {
        m_serverProcId = serverProcId;
        m_cancelKey = cancelKey;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        // The length 16 counts itself: four Int32s, with no type byte before them.
        vstream.SendInteger4(16);
        // This fixed code marks the packet as a cancel rather than a startup.
        vstream.SendInteger4(CANCEL_REQUEST_CODE);
        vstream.SendInteger4(m_serverProcId);
        vstream.SendInteger4(m_cancelKey);
    }

    @Override
    public MessageType getType() {
        return MessageType.CancelRequest;
    }
}
