package com.nortebex.io;

import java.io.IOException;

/**
 * MarsResponse '_' (non-PG). Layout: Int32 result id. With MARS on, the server sends it after a
 * result's RowDescription instead of its DataRows and CommandComplete: the rows stay on the
 * server under that id, and the driver fetches them with MarsRequestMessage.
 */
public final class MarsResponseMessage extends ResponseMessage {
    private int m_resultId;

    protected MarsResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Only the id is read, because the rows stay on the server until a MarsRequestMessage asks
        // for them.
        m_resultId = m_vStream.ReceiveIntegerR(4);
    }

    /** The server's id of the kept result (greater than 0). */
    public int getResultId() {
        return m_resultId;
    }

    @Override
    public MessageType getType() {
        return MessageType.MarsResponse;
    }
}
