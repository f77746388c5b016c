package com.nortebex.jdbc.common;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC connection over a DSI connection. Server warnings reach getWarnings through the listener
 * installed here; savepoints are forgotten when the transaction ends, also when the server ends
 * it on its own.
 */
public abstract class SConnection implements Connection {
    protected ILogger m_logger;
    protected IWarningListener m_warningListener;
    /** Savepoints of the current transaction, oldest first. */
    protected final List<Savepoint> m_savepoints = new ArrayList<>();
    /**
     * Volatile so isClosed and checkIfOpen see a close from another thread without taking a lock.
     */
    protected volatile boolean m_isClosed;

    private final IConnection m_dsiConnection;
    private final String m_url;
    private final IJDBCObjectFactory m_objectFactory;
    private SQLWarning m_warnings;

    public SConnection(IConnection dsiConnection, String url, IJDBCObjectFactory objectFactory) throws SQLException {
        m_dsiConnection = dsiConnection;
        m_url = url;
        m_objectFactory = objectFactory;
        m_logger = dsiConnection.getConnectionLog();
        // Kept in a field because toSQLException hands the same listener to ExceptionConverter.
        m_warningListener = new IWarningListener() {
            public void postWarning(Warning warning) {
                addWarning(ExceptionConverter.getInstance().toSQLWarning(warning));
            }
        };
        dsiConnection.setWarningListener(m_warningListener);
        // A commit or rollback reported by the DSI connection ends every savepoint, so the list is
        // emptied either way.
        dsiConnection.setTransactionStateListener(new ITransactionStateListener() {
            public void notifyCommit() {
                clearSavepoints();
            }

            public void notifyRollback() {
                clearSavepoints();
            }
        });
    }

    /** Throws when the connection is closed. */
    public void checkIfOpen() throws SQLException {
        if (m_isClosed) {
            throw new SQLException("The connection is closed.", "08003");
        }
    }

    /** The DSI connection under this one. */
    public IConnection getDSIConnection() {
        return m_dsiConnection;
    }

    /** The DSI connection under this one (the form result sets and arrays take). */
    public IConnection getConnection() {
        return m_dsiConnection;
    }

    public IJDBCObjectFactory getObjectFactory() {
        return m_objectFactory;
    }

    public String getURL() {
        return m_url;
    }

    public IWarningListener getWarningListener() {
        return m_warningListener;
    }

    public void close() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_isClosed) {
            // Set before the DSI close, so the connection counts as closed even when that close
            // throws, and a second close does nothing.
            m_isClosed = true;
            clearSavepoints();
            m_dsiConnection.close();
        }
    }

    public boolean isClosed() throws SQLException {
        return m_isClosed;
    }

    /**
     * Shares the lock with addWarning and clearWarnings; once closed it throws 08003 instead of
     * returning the chain.
     */
    public synchronized SQLWarning getWarnings() throws SQLException {
        checkIfOpen();
        return m_warnings;
    }

    public synchronized void clearWarnings() throws SQLException {
        checkIfOpen();
        m_warnings = null;
    }

    /** Appends a warning to the chain getWarnings returns. */
    protected synchronized void addWarning(SQLWarning warning) {
        // setNextWarning on the head appends at the end of the chain, so warnings stay in arrival
        // order.
        if (null == m_warnings) {
            m_warnings = warning;
        } else {
            m_warnings.setNextWarning(warning);
        }
    }

    protected void clearSavepoints() {
        // Locked on the list, not on this; any other code touching m_savepoints has to lock the
        // list as well.
        synchronized (m_savepoints) {
            m_savepoints.clear();
        }
    }

    /** The SQLException for e (e itself when it is one). */
    protected SQLException toSQLException(Exception e) {
        // An SQLException passes through unchanged, keeping its SQLSTATE and error code.
        return e instanceof SQLException ? (SQLException)e : ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }
}
