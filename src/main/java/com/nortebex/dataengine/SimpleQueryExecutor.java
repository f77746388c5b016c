package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.support.exceptions.ErrorException;

import java.util.List;

/**
 * Runs the connection's own SQL (session settings, transactions) with the simple query
 * protocol. All rows are read before execute returns.
 */
public class SimpleQueryExecutor {
    private final VConnection m_conn;

    public SimpleQueryExecutor(VConnection conn) {
        m_conn = conn;
    }

    /** Runs sql; returns its first result set, or null when it returns none. */
    public VResultSet execute(String sql) throws ErrorException {
        return execute(sql, true);
    }

    /** Runs sql; with returnResult false the results are dropped and null is returned. */
    public VResultSet execute(String sql, boolean returnResult) throws ErrorException {
        // Refused while a streaming batch insert is pending.
        m_conn.endCurrentCopy();
        m_conn.ensureNotInLRS(sql, 0L);
        // There is no statement, no row limit and an unbounded buffer, so every row is read before
        // this returns and no result is left in LRS mode.
        List<Object> results = new VQueryExecutor(m_conn, null, 0L, Long.MAX_VALUE).executeSimple(sql);
        if (returnResult) {
            // Update counts are skipped, and results after the first result set are dropped.
            for (Object result : results) {
                if (result instanceof VResultSet) {
                    return (VResultSet)result;
                }
            }
        }
        return null;
    }
}
