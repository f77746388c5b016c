package com.nortebex.io;

import java.io.IOException;

/**
 * ReadyForQuery 'Z'. Layout: PG, Byte1 transaction state: 'I' idle, 'T' in a transaction,
 * 'E' in a failed transaction.
 */
public final class ReadyForQueryResponseMessage extends ResponseMessage {
    private char m_txnState;

    protected ReadyForQueryResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // One byte, 'I', 'T' or 'E', kept as a char so callers can compare it with those letters.
        m_txnState = (char) m_vStream.ReceiveChar();
    }

    public char getTxnState() {
        return m_txnState;
    }

    @Override
    public MessageType getType() {
        return MessageType.ReadyForQuery;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_txnState};
    }
}
