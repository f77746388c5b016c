package com.nortebex.jdbc.common;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.interfaces.IConnectionHandle;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.SQLException;

/**
 * Logical connection given out by an SPooledConnection. Closing it returns the physical
 * connection to the pool; fatal errors are reported to the pool.
 */
public abstract class SConnectionHandle implements IConnectionHandle {

    private final SConnection m_connection;

    private final SPooledConnection m_pooledConnection;

    protected SConnectionHandle(SConnection connection, SPooledConnection pooledConnection) {
        m_connection = connection;
        m_pooledConnection = pooledConnection;
    }

    /**
     * Fires connectionClosed instead of closing the physical connection. Closing again does
     * nothing.
     */
    @Override
    public void close() throws SQLException {
        // releaseHandle checks and clears in one locked step, so of several closes only the first
        // fires connectionClosed; a handle already replaced by a newer one closes without an
        // event.
        if (m_pooledConnection.releaseHandle(this)) {
            m_pooledConnection.fireConnectionClosed();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        try {
            // Closed when the pool has moved on to another handle or the physical connection is
            // closed.
            return !m_pooledConnection.isOpenHandle(this) || m_connection.isClosed();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /** @return The physical connection. */
    protected SConnection getConnection() {
        return m_connection;
    }

    protected SPooledConnection getPooledConnection() {
        return m_pooledConnection;
    }

    protected void checkIfOpen() throws SQLException {
        if (!m_pooledConnection.isOpenHandle(this)) {
            throw ExceptionConverter.getInstance().toSQLException(
                    "08003", "Connection handle is closed", 0, ExceptionType.DEFAULT);
        }
    }

    /**
     * Reports a fatal error (SQLSTATE class 08) on an open handle to the pool's listeners.
     *
     * @return The exception, for the caller to throw.
     */
    protected SQLException handleException(SQLException e) {
        String state = e.getSQLState();
        // Only for the open handle, so an error seen through a stale handle does not make the pool
        // drop a connection now serving a newer one.
        if (null != state && state.startsWith("08") && m_pooledConnection.isOpenHandle(this)) {
            m_pooledConnection.fireConnectionErrorOccurred(e);
        }
        return e;
    }
}
