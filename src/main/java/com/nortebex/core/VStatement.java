/*
 * Runs SQL for one VConnection, taking the connection's lock around each prepare, streamed batch
 * row and execute. Execute picks the path: no parameter sets, or (with simplequeriesonly) one
 * empty set, goes to VQueryExecutor.executeSimple; anything else goes to executeExtended. With
 * streamingbatchinsert, addBatch keeps a VStreamQueryExecutor in m_stream, and a later execute
 * with an empty set list ends that batch while the connection still reports it as the current copy
 * executor. A query timeout schedules a task on one shared Timer that cancels the statement and
 * flags m_timedOut, so the resulting ErrorException is rethrown as a QueryTimeoutException.
 */
package com.nortebex.core;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dataengine.VStreamQueryExecutor;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.io.ProtocolStream;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.QueryTimeoutException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A statement on a VConnection. SQL without parameters runs as a simple query; SQL with
 * parameters runs with the extended protocol (streamingbatchinsert batches through
 * VStreamQueryExecutor as their rows are added).
 */
public class VStatement implements IStatement {
    /** Cancels statements whose query timeout expires. */
    private static class TimeoutTimer {
        /**
         * A daemon timer, so a pending timeout never keeps the JVM running; all statements share
         * its one thread.
         */
        static final Timer INSTANCE = new Timer("query-timeout", true);
    }

    private final VConnection m_conn;
    /**
     * Passed to each executor as its row cut per result; 0 keeps all rows.
     */
    private long m_maxRows;
    private int m_queryTimeout;
    /** Set when the query timeout cancelled the running execution. */
    private volatile boolean m_timedOut;
    /**
     * Installed on the protocol stream only while execute runs; the finally block clears it.
     */
    private IWarningListener m_warningListener;
    private List<ColumnDescription> m_parameterColumns = Collections.emptyList();
    /**
     * Null until prepare has run, and still null after a prepare of SQL that returns no rows.
     */
    private List<ColumnDescription> m_resultColumns;
    /** The streaming batch insert whose rows are pending, or null. */
    private VStreamQueryExecutor m_stream;

    public VStatement(VConnection conn) throws ErrorException {
        m_conn = conn;
    }

    @Override
    public IConnection getParentConnection() {
        return m_conn;
    }

    @Override
    public void prepare(String sql) throws ErrorException {
        m_conn.lock();
        try {
            m_conn.endCurrentCopy();
            m_conn.ensureNotInLRS(sql, 0L);
            m_conn.setCurrentServerErrorData(null);
            // A buffer size of Long.MAX_VALUE means no result can exceed it, so nothing is left in
            // LRS mode; prepare only needs the descriptions.
            VQueryExecutor executor = new VQueryExecutor(m_conn, this, 0L, Long.MAX_VALUE);
            executor.prepare(sql);
            // Taken from the ParameterDescription and RowDescription that readResults stored on
            // the executor.
            m_parameterColumns = executor.getParameterColumns();
            m_resultColumns = executor.getResultColumns();
        } finally {
            m_conn.unlock();
        }
    }

    @Override
    public List<ColumnDescription> getParameterColumns() {
        return m_parameterColumns;
    }

    @Override
    public List<ColumnDescription> getResultColumns() {
        return m_resultColumns;
    }

    /** With streamingbatchinsert, sends the row now (the next execute with no sets ends the batch). */
    @Override
    public boolean addBatch(String sql, DataWrapper[] parameters) throws ErrorException {
        // Without streamingbatchinsert the row is not taken here (false) and nothing is sent.
        if (!m_conn.getStreamingBatchInsert()) {
            return false;
        }
        m_conn.lock();
        try {
            // Starts a new stream when there is none, or when the connection no longer reports
            // this one as its current copy executor, as after execute ended the batch and set the
            // current copy to null.
            if (m_stream == null || m_conn.getCurrentCopyExecutor() != m_stream) {
                // Refused while another streaming batch is pending.
                m_conn.endCurrentCopy();
                m_conn.ensureNotInLRS(sql, 0L);
                m_stream = new VStreamQueryExecutor(m_conn, this, m_maxRows, m_conn.getResultBufferSize());
            }
            m_stream.addRow(directHint(sql), parameters);
            return true;
        } finally {
            m_conn.unlock();
        }
    }

    /** With directbatchinsert, a batch INSERT asks the server to write directly to disk storage. */
    private String directHint(String sql) {
        return m_conn.getDirectBatchInsert() ? sql.replaceFirst("(?i)^(\\s*insert)\\b", "$1 /*+ DIRECT */") : sql;
    }

    @Override
    public List<Object> execute(String sql, List<DataWrapper[]> parameterSets) throws ErrorException {
        m_conn.lock();
        TimerTask timeout = null;
        ProtocolStream ps = null;
        try {
            // Only an empty, non-null set list ends the batch, and only while this statement's
            // stream is still the connection's current copy executor.
            boolean endBatch = parameterSets != null && parameterSets.isEmpty() && m_stream != null
                && m_conn.getCurrentCopyExecutor() == m_stream;
            if (endBatch) {
                // Clearing the current copy first means endCurrentCopy below no longer finds this
                // stream, so executeBatch can finish it.
                m_conn.setCurrentCopy(null);
            }
            // Refused while a streaming batch is pending.
            m_conn.endCurrentCopy();
            if (endBatch) {
                return m_stream.executeBatch();
            }
            // An empty set list with no pending stream sends nothing and gives no results.
            if (parameterSets != null && parameterSets.isEmpty()) {
                return Collections.emptyList();
            }
            m_conn.ensureNotInLRS(sql, 0L);
            m_conn.setCurrentServerErrorData(null);
            m_conn.setCurrentStatement(this);
            ps = m_conn.getProtocolStream();
            if (m_warningListener != null) {
                ps.setWarningListener(m_warningListener);
            }
            // Reset on every run, so a timeout from an earlier execute cannot relabel this run's
            // errors.
            m_timedOut = false;
            if (m_queryTimeout > 0) {
                timeout = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Set before cancel, so the error the cancelled run throws is
                            // converted in the catch below.
                            m_timedOut = true;
                            VStatement.this.cancel();
                        } catch (ErrorException e) {
                            // Logged, not thrown: this runs on the timer thread, where no caller
                            // can receive it.
                            LogUtilities.logError(e, m_conn.getConnectionLog());
                        }
                    }
                };
                // Multiplied as a long, because seconds * 1000 in int would overflow above
                // 2,147,483 seconds.
                TimeoutTimer.INSTANCE.schedule(timeout, m_queryTimeout * 1000L);
            }
            long bufferSize = m_conn.getResultBufferSize();
            // For example, with simplequeriesonly and one set of length 0, the SQL runs as a
            // simple query instead of Parse/Bind/Execute.
            if (parameterSets == null
                || (m_conn.getSimpleQueriesOnly() && parameterSets.size() == 1 && parameterSets.get(0).length == 0)) {
                return new VQueryExecutor(m_conn, this, m_maxRows, bufferSize).executeSimple(sql);
            }
            // The DIRECT hint goes only on batches of more than one set; a single set sends sql
            // unchanged.
            return new VQueryExecutor(m_conn, this, m_maxRows, bufferSize)
                .executeExtended(parameterSets.size() > 1 ? directHint(sql) : sql, parameterSets);
        } catch (ErrorException e) {
            // Only errors from a run the timer cancelled become QueryTimeoutException; others pass
            // through unchanged.
            throw m_timedOut ? new QueryTimeoutException(e) : e;
        } finally {
            if (timeout != null) {
                timeout.cancel();
            }
            if (ps != null) {
                // ps is non-null only if the run reached getProtocolStream, so the listener is
                // cleared only where it may have been set.
                ps.clearWarningListener();
            }
            m_conn.setCurrentStatement(null);
            m_conn.unlock();
        }
    }

    @Override
    public IResultSet executeMetadata(MetadataSourceID sourceID, Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException {
        // VMetadataSource.execute runs its query through this statement's execute, so maxRows and
        // the query timeout apply to catalog calls too.
        return m_conn.getMetadataSource(sourceID, restrictions, null, null, false).execute(this);
    }

    /** 0 = all rows. */
    @Override
    public void setMaxRows(long maxRows) {
        m_maxRows = maxRows;
    }

    /** 0 = no timeout. */
    @Override
    public void setQueryTimeout(int seconds) {
        m_queryTimeout = seconds;
    }

    @Override
    public void setWarningListener(IWarningListener listener) {
        m_warningListener = listener;
    }

    @Override
    public void cancel() throws ErrorException {
        // The connection is given this statement to cancel its running request.
        m_conn.cancelCurrentStatement(this);
    }

    /** Nothing is kept on the server: statements are parsed unnamed. */
    @Override
    public void close() {
    }
}
