package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.io.BindRequestMessage;
import com.nortebex.io.ExecuteRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.support.exceptions.ErrorException;

import java.util.List;

/**
 * The streaming batch insert: one Parse, then Bind and Execute per row sent to the server as
 * each row is added, and one Sync at the end of the batch.
 */
public class VStreamQueryExecutor extends VQueryExecutor {
    /** Rows sent since the last Sync. */
    private int m_batchCount;

    public VStreamQueryExecutor(VConnection conn, VStatement statement, long maxRows, long bufferSize) {
        super(conn, statement, maxRows, bufferSize);
    }

    /** True: the batch comes whole from a prepared statement's executeBatch. */
    public boolean getIsPreparedExecuteBatch() {
        return true;
    }

    public int getBatchCount() {
        return m_batchCount;
    }

    @Override
    protected void sendRow(byte[][] values, int resultFormat) throws ErrorException {
        ProtocolStream ps = m_conn.getProtocolStream();
        ps.sendMessage(new BindRequestMessage("", "", values, resultFormat));
        ps.sendMessage(new ExecuteRequestMessage("", 0));
        ps.flush();
        m_batchCount++;
    }

    @Override
    protected List<Object> readResults(boolean errorsAsElements) throws ErrorException {
        try {
            return super.readResults(errorsAsElements);
        } finally {
            m_batchCount = 0;
        }
    }
}
