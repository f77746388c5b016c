package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.io.BindRequestMessage;
import com.nortebex.io.ExecuteRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.SyncRequestMessage;
import com.nortebex.support.exceptions.ErrorException;

import java.util.List;

/**
 * The streaming batch insert: one Parse, then Bind and Execute per row sent to the server as
 * each row is added, and one Sync when the batch is executed. While rows are pending it is the
 * connection's current copy, so that VConnection.endCurrentCopy refuses to interrupt it.
 */
public class VStreamQueryExecutor extends VQueryExecutor {
    /** Rows sent since the last Sync. */
    private int m_batchCount;

    public VStreamQueryExecutor(VConnection conn, VStatement statement, long maxRows, long bufferSize) {
        super(conn, statement, maxRows, bufferSize);
    }

    /** False: the rows are sent as they are added, not whole by executeBatch. */
    public boolean getIsPreparedExecuteBatch() {
        return false;
    }

    public int getBatchCount() {
        return m_batchCount;
    }

    /** Sends a row of the batch; the first row also sends the Parse of sql. */
    public void addRow(String sql, DataWrapper[] parameters) throws ErrorException {
        m_conn.lock();
        try {
            // Only the first row of a batch sends the Parse. executeBatch resets m_batchCount to
            // 0, so the first row after a batch parses again. From then on this executor is the
            // current copy until the batch ends.
            if (m_batchCount == 0) {
                sendParse(sql, parameters);
                m_conn.setCurrentCopy(this);
            }
            sendSet(parameters, true);
        } catch (ErrorException e) {
            // The connection is told of the failure while the lock is still held, before the
            // caller sees it.
            m_conn.handleError(false, e);
            throw e;
        } finally {
            m_conn.unlock();
        }
    }

    /**
     * Ends the batch (no longer the current copy) with Sync; returns the rows' update counts, a failed row ending the list as
     * its ErrorException.
     */
    public List<Object> executeBatch() throws ErrorException {
        m_conn.lock();
        try {
            m_conn.getProtocolStream().sendMessage(new SyncRequestMessage("batch"));
            return readResults(true);
        } catch (ErrorException e) {
            m_conn.handleError(false, e);
            throw e;
        } finally {
            // The count is reset in finally, so even a failed Sync or read leaves the next row to
            // start a new batch with its own Parse.
            m_batchCount = 0;
            m_conn.unlock();
        }
    }

    @Override
    protected void sendRow(byte[][] values, int[] formats, int resultFormat) throws ErrorException {
        ProtocolStream ps = m_conn.getProtocolStream();
        // The flush after each Bind and Execute pair sends the row at once, not at Sync.
        ps.sendMessage(new BindRequestMessage("", "", values, formats, resultFormat));
        ps.sendMessage(new ExecuteRequestMessage("", 0));
        ps.flush();
        // The row is counted only after its messages were sent; a failing send leaves the count
        // unchanged.
        m_batchCount++;
    }
}
