/*
 * Implements the java.sql.Statement behaviour shared by all statement kinds on top of a DSI
 * statement. Each execution goes through runDSI, which closes the previous results and clears
 * warnings before calling the DSI statement. executeDSI then stores the returned list and points
 * m_resultIndex at its first element. getResultSet, getLargeUpdateCount and getMoreResults all
 * read the element at m_resultIndex and rethrow it when it is an Exception. getResultSet wraps a
 * DSI result set once, through the connection's object factory, and warnings the DSI statement
 * posts reach the SQLWarning chain through the listener built in the constructor.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.jdbc.interfaces.IJDBCStatement;
import com.nortebex.jdbc.interfaces.IResultSetParent;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.utilities.JDBCVersion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

/**
 * What every statement shares: the DSI statement, its results (one element per result of the
 * last execution: an IResultSet or a Long update count), warnings and the Statement settings.
 * Subclasses add the execute methods.
 */
public abstract class SStatement implements Statement, IJDBCStatement, IResultSetParent {
    /**
     * Protected and not final, so subclasses can read or replace the JDBC version passed to the
     * constructor.
     */
    protected JDBCVersion m_jdbcVersion;

    private final IStatement m_statement;
    private final SConnection m_connection;
    private final ILogger m_logger;
    private final IWarningListener m_warningListener;
    private final int m_resultSetType;
    /**
     * Head of the SQLWarning chain; addWarning, getWarnings and clearWarnings all touch it under
     * this object's lock.
     */
    private SQLWarning m_warnings;
    private boolean m_isClosed;
    private boolean m_isPoolable;
    private boolean m_closeOnCompletion;
    private int m_maxFieldSize;
    private long m_maxRows;
    private int m_queryTimeout;
    private int m_fetchSize;
    /**
     * Results of the last execution in order: an IResultSet, a Long update count, or an Exception
     * for a result that failed; empty before the first execution and after clearResults.
     */
    private List<Object> m_results = Collections.emptyList();
    /**
     * Runs from 0 up to m_results.size(); a value equal to the size means no results are left, and
     * the current result then reads as null.
     */
    private int m_resultIndex;
    /**
     * Wrapper made by getResultSet for the current result, or null when none has been asked for;
     * once set, it is the one closed instead of the DSI result at m_resultIndex.
     */
    private ResultSet m_currentResultSet;

    protected SStatement(IStatement statement, SConnection connection, int resultSetType, JDBCVersion version) throws SQLException {
        m_statement = statement;
        m_connection = connection;
        m_logger = connection.m_logger;
        m_resultSetType = resultSetType;
        m_jdbcVersion = version;
        // Converts each posted DSI Warning to an SQLWarning and chains it onto this statement's
        // warnings, so subclasses need not forward them.
        m_warningListener = new IWarningListener() {
            public void postWarning(Warning warning) {
                addWarning(ExceptionConverter.getInstance().toSQLWarning(warning));
            }
        };
        statement.setWarningListener(m_warningListener);
    }

    protected ILogger getLogger() {
        return m_logger;
    }

    protected IStatement getStatement() {
        return m_statement;
    }

    protected void checkIfOpen() throws SQLException {
        // The connection is checked first, so a statement whose connection has closed fails even
        // when the statement itself is still open.
        m_connection.checkIfOpen();
        if (m_isClosed) {
            throw new SQLException("The statement is closed.", "HY010");
        }
    }

    public SConnection getJDBCConnection() {
        return m_connection;
    }

    public IWarningListener getWarningListener() {
        return m_warningListener;
    }

    /** The SQLException for e (e itself when it is one). */
    protected SQLException toSQLException(Exception e) {
        return e instanceof SQLException ? (SQLException)e : ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }

    /**
     * Closes the results of the last execution and runs sql (with the parameter sets, or none
     * when null); returns the DSI results without making them current.
     */
    protected List<Object> runDSI(String sql, List<DataWrapper[]> parameterSets) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        checkIfOpen();
        // Closing the previous results first releases their DSI result sets before the DSI
        // statement runs again, and the previous execution's warnings are dropped.
        clearResults();
        clearWarnings();
        try {
            // The list is only returned; m_results stays empty until a caller such as executeDSI
            // stores it.
            return m_statement.execute(sql, parameterSets);
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    /** Runs sql and makes its first result current; true when that is a result set. */
    protected boolean executeDSI(String sql, List<DataWrapper[]> parameterSets) throws SQLException {
        m_results = runDSI(sql, parameterSets);
        m_resultIndex = 0;
        // An empty result list gives a null current result, so this returns false and the update
        // count reads -1; an Exception as the first result is thrown from here.
        return checkCurrentResult() instanceof IResultSet;
    }

    protected ResultSet executeQueryDSI(String sql, List<DataWrapper[]> parameterSets) throws SQLException {
        if (!executeDSI(sql, parameterSets)) {
            // Closes whatever the execution produced before failing, so no DSI result set stays
            // open behind the error.
            clearResults();
            throw new SQLException("The statement did not return a result set.", "02000");
        }
        return getResultSet();
    }

    /** Runs sql that returns no rows; its update count, 0 when it gives none. */
    protected long executeUpdateDSI(String sql, List<DataWrapper[]> parameterSets) throws SQLException {
        if (executeDSI(sql, parameterSets)) {
            clearResults();
            throw new SQLException("The statement returned a result set.", "HY000");
        }
        // An empty result list gives -1 from getLargeUpdateCount, which Math.max turns into 0.
        return Math.max(0L, getLargeUpdateCount());
    }

    /** Closes a DSI result set left in a results list. */
    protected void closeDSIResult(Object result) {
        // Update counts and failure entries hold nothing to close; a failure while closing is
        // logged and not rethrown, so one bad result does not stop the others being closed.
        if (result instanceof IResultSet) {
            try {
                ((IResultSet)result).close();
            } catch (Exception e) {
                LogUtilities.logError(e, m_logger);
            }
        }
    }

    /** The current result; throws the error a failed result carries. */
    private Object checkCurrentResult() throws SQLException {
        Object result = m_resultIndex < m_results.size() ? m_results.get(m_resultIndex) : null;
        if (result instanceof Exception) {
            throw toSQLException((Exception)result);
        }
        return result;
    }

    private void closeCurrentResult() throws SQLException {
        if (null != m_currentResultSet) {
            ResultSet resultSet = m_currentResultSet;
            // Clearing the field before closing means a resultSetClosed call made during that
            // close no longer matches it, so closeOnCompletion cannot re-enter close from here.
            m_currentResultSet = null;
            resultSet.close();
        } else if (m_resultIndex < m_results.size()) {
            closeDSIResult(m_results.get(m_resultIndex));
        }
    }

    private void clearResults() throws SQLException {
        closeCurrentResult();
        // Starts after the current index: getMoreResults already closed or released the earlier
        // ones, and the current one was just closed.
        for (int i = m_resultIndex + 1; i < m_results.size(); i++) {
            closeDSIResult(m_results.get(i));
        }
        m_results = Collections.emptyList();
        m_resultIndex = 0;
    }

    private synchronized void addWarning(SQLWarning warning) {
        if (null == m_warnings) {
            m_warnings = warning;
        } else {
            // setNextWarning appends to the end of the existing chain, so warnings stay in the
            // order they were posted.
            m_warnings.setNextWarning(warning);
        }
    }

    public void close() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        // A second close does nothing; the first does not call checkIfOpen, so it still runs after
        // the connection has closed.
        if (!m_isClosed) {
            try {
                clearResults();
            } finally {
                // In finally, so the statement is marked closed and the DSI statement released
                // even when closing a result set throws.
                m_isClosed = true;
                m_statement.close();
            }
        }
    }

    /** Closed also when its connection is. */
    public boolean isClosed() throws SQLException {
        return m_isClosed || m_connection.isClosed();
    }

    public ResultSet getResultSet() throws SQLException {
        checkIfOpen();
        Object result = checkCurrentResult();
        // Wraps the DSI result only once, so repeated calls return the same object until the
        // result changes.
        if (null == m_currentResultSet && result instanceof IResultSet) {
            m_currentResultSet = m_connection.getObjectFactory().newResultSet(this, (com.nortebex.dsi.dataengine.interfaces.future.IResultSet)result, false, m_logger);
        }
        return m_currentResultSet;
    }

    public int getUpdateCount() throws SQLException {
        long count = getLargeUpdateCount();
        // Clamps rather than wrapping: a count of 3000000000 reads as Integer.MAX_VALUE, while -1
        // (no update count) passes through.
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)count;
    }

    public long getLargeUpdateCount() throws SQLException {
        checkIfOpen();
        Object result = checkCurrentResult();
        // A result set, or no result at all, gives -1, the JDBC value for no update count.
        return result instanceof Long ? (Long)result : -1L;
    }

    /** The counts of executeLargeBatch, those past int's range as SUCCESS_NO_INFO. */
    public int[] executeBatch() throws SQLException {
        long[] counts = executeLargeBatch();
        int[] result = new int[counts.length];
        for (int i = 0; i < counts.length; i++) {
            // Counts within int's range, and negative codes, pass through; for example 5000000000
            // becomes SUCCESS_NO_INFO (-2).
            result[i] = counts[i] > Integer.MAX_VALUE ? SUCCESS_NO_INFO : (int)counts[i];
        }
        return result;
    }

    public boolean getMoreResults() throws SQLException {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    /** KEEP_CURRENT_RESULT leaves the current result set open; the other modes close it. */
    public boolean getMoreResults(int current) throws SQLException {
        checkIfOpen();
        if (KEEP_CURRENT_RESULT == current && null != m_currentResultSet) {
            // Only the reference is dropped, so clearResults and close no longer close that result
            // set; when no wrapper was made yet, the DSI result is closed anyway.
            m_currentResultSet = null;
        } else {
            closeCurrentResult();
        }
        if (m_resultIndex < m_results.size()) {
            // Stops at the list size: with results [result set, 5], the first call gives false
            // with count 5, and every later one gives false with -1.
            m_resultIndex++;
        }
        return checkCurrentResult() instanceof IResultSet;
    }

    public int getMaxFieldSize() throws SQLException {
        checkIfOpen();
        return m_maxFieldSize;
    }

    /** Kept here; the result sets truncate character and binary values to it. */
    public void setMaxFieldSize(int max) throws SQLException {
        checkIfOpen();
        if (max < 0) {
            throw new SQLException("The maximum field size must not be negative.", "HY024");
        }
        m_maxFieldSize = max;
    }

    public int getMaxRows() throws SQLException {
        long max = getLargeMaxRows();
        return max > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)max;
    }

    public void setMaxRows(int max) throws SQLException {
        setLargeMaxRows(max);
    }

    public long getLargeMaxRows() throws SQLException {
        checkIfOpen();
        return m_maxRows;
    }

    public void setLargeMaxRows(long max) throws SQLException {
        checkIfOpen();
        if (max < 0) {
            throw new SQLException("The maximum row count must not be negative.", "HY024");
        }
        m_maxRows = max;
        // Forwarded to the DSI statement, unlike the fetch size and field size, which are only
        // stored.
        m_statement.setMaxRows(max);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        checkIfOpen();
    }

    public int getQueryTimeout() throws SQLException {
        checkIfOpen();
        return m_queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        checkIfOpen();
        if (seconds < 0) {
            throw new SQLException("The query timeout must not be negative.", "HY024");
        }
        m_queryTimeout = seconds;
        m_statement.setQueryTimeout(seconds);
    }

    public void cancel() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        try {
            // Only checks that the statement is open, not that an execution is running; any DSI
            // failure is rethrown as an SQLException.
            m_statement.cancel();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    public synchronized SQLWarning getWarnings() throws SQLException {
        checkIfOpen();
        return m_warnings;
    }

    /**
     * Also runs at the start of each execution through runDSI; synchronized like addWarning so the
     * reset cannot interleave with an append.
     */
    public synchronized void clearWarnings() throws SQLException {
        checkIfOpen();
        m_warnings = null;
    }

    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
    }

    public void setFetchDirection(int direction) throws SQLException {
        checkIfOpen();
        if (ResultSet.FETCH_FORWARD != direction) {
            throw new SQLException("Only FETCH_FORWARD is supported.", "HY024");
        }
    }

    public int getFetchDirection() throws SQLException {
        checkIfOpen();
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException {
        checkIfOpen();
        if (rows < 0) {
            throw new SQLException("The fetch size must not be negative.", "HY024");
        }
        m_fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        checkIfOpen();
        return m_fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException {
        checkIfOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetType() throws SQLException {
        checkIfOpen();
        return m_resultSetType;
    }

    public int getResultSetHoldability() throws SQLException {
        checkIfOpen();
        return m_connection.getHoldability();
    }

    public Connection getConnection() throws SQLException {
        checkIfOpen();
        return m_connection;
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
    }

    public void setPoolable(boolean poolable) throws SQLException {
        checkIfOpen();
        m_isPoolable = poolable;
    }

    public boolean isPoolable() throws SQLException {
        checkIfOpen();
        return m_isPoolable;
    }

    /** Closes this statement when closeOnCompletion is set and the user closes its current result set. */
    public void resultSetClosed(ResultSet resultSet) throws SQLException {
        // Only the current wrapper counts; a result set released by
        // getMoreResults(KEEP_CURRENT_RESULT) no longer matches, so closing it leaves the
        // statement open.
        if (m_closeOnCompletion && resultSet == m_currentResultSet) {
            close();
        }
    }

    public void closeOnCompletion() throws SQLException {
        checkIfOpen();
        m_closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException {
        checkIfOpen();
        return m_closeOnCompletion;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }
}
