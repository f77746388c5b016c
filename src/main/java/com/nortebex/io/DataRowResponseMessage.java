package com.nortebex.io;

import java.io.IOException;

/**
 * DataRow 'D'. Layout: PG, Int16 column count, then per column Int32 length (-1 = NULL) and
 * that many bytes. The whole row is read by buildMessage.
 */
public final class DataRowResponseMessage extends ResponseMessage {
    private byte[][] m_columns;

    protected DataRowResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Masked so the count reads as unsigned 0 to 65535, and a count above 32767 never turns
        // negative.
        int count = m_vStream.ReceiveIntegerR(2) & 0xFFFF;
        m_columns = new byte[count][];
        for (int i = 0; i < count; i++) {
            int len = m_vStream.ReceiveIntegerR(4);
            // A length of -1 (or any negative) leaves the entry null, which getColumn returns for
            // NULL. A length of 0 gives an empty array.
            if (len >= 0) {
                m_columns[i] = new byte[len];
                // Receive loops until all len bytes arrive, because one socket read may return
                // fewer.
                m_vStream.Receive(m_columns[i], 0, len);
            }
        }
    }

    /** Nothing is left to read, as buildMessage reads the whole row. */
    public void finishReadRow() {
    }

    public int getColumnCount() {
        return m_columns.length;
    }

    /** The bytes of column index0 (0-based); null for NULL. */
    public byte[] getColumn(int index0) {
        return m_columns[index0];
    }

    @Override
    public MessageType getType() {
        return MessageType.DataRow;
    }
}
