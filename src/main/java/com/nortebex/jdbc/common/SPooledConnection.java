package com.nortebex.jdbc.common;

import com.nortebex.jdbc.interfaces.IConnectionHandle;
import com.nortebex.jdbc.interfaces.IPooledConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A physical connection handed out to a pool through one logical handle at a time. The handles
 * report closes and errors to the listeners through the fire methods.
 */
public class SPooledConnection implements IPooledConnection {

    private final SConnection m_connection;

    /** The open logical handle, or null. A handle that is no longer this one is closed. */
    private volatile IConnectionHandle m_handle;

    /**
     * Copy-on-write lists: listeners can be added or removed while an event is being fired, and
     * each fire loops over a snapshot without a lock.
     */
    private final List<ConnectionEventListener> m_connectionListeners = new CopyOnWriteArrayList<>();

    private final List<StatementEventListener> m_statementListeners = new CopyOnWriteArrayList<>();

    public SPooledConnection(SConnection connection) {
        m_connection = connection;
    }

    /**
     * Returns a new logical handle; any handle given out before is closed without an event.
     */
    @Override
    public synchronized Connection getConnection() throws SQLException {
        // Checked first, so no handle is made for a closed physical connection.
        m_connection.checkIfOpen();
        m_handle = m_connection.getObjectFactory().newConnectionHandle(m_connection, this);
        return m_handle;
    }

    /** Closes the physical connection, and with it the open handle. */
    @Override
    public synchronized void close() throws SQLException {
        // Cleared first, so the handle reads as closed even when the physical close throws; no
        // connectionClosed event is fired.
        m_handle = null;
        m_connection.close();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        m_connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        m_connectionListeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        m_statementListeners.add(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        m_statementListeners.remove(listener);
    }

    public void fireConnectionClosed() {
        // Listeners run on the caller's thread in order; one that throws stops the rest and the
        // exception reaches the caller.
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener listener : m_connectionListeners) {
            listener.connectionClosed(event);
        }
    }

    public void fireConnectionErrorOccurred(SQLException e) {
        ConnectionEvent event = new ConnectionEvent(this, e);
        for (ConnectionEventListener listener : m_connectionListeners) {
            listener.connectionErrorOccurred(event);
        }
    }

    public void fireStatementClosed(PreparedStatement statement) {
        StatementEvent event = new StatementEvent(this, statement);
        for (StatementEventListener listener : m_statementListeners) {
            listener.statementClosed(event);
        }
    }

    public void fireStatementErrorOccurred(PreparedStatement statement, SQLException e) {
        StatementEvent event = new StatementEvent(this, statement, e);
        for (StatementEventListener listener : m_statementListeners) {
            listener.statementErrorOccurred(event);
        }
    }

    /** @return The handle given out last (null once it is closed). */
    public IConnectionHandle getHandle() {
        return m_handle;
    }

    /** @return Whether the handle is the open one. */
    boolean isOpenHandle(IConnectionHandle handle) {
        // Unlocked, a single read of the volatile reference; a release racing with it is settled
        // by releaseHandle, which holds the lock.
        return handle == m_handle;
    }

    /** @return Whether the handle was the open one; it is closed afterwards. */
    synchronized boolean releaseHandle(IConnectionHandle handle) {
        // Locked together with getConnection and close, so only one caller can see its handle as
        // the open one and clear it.
        if (handle != m_handle) {
            return false;
        }
        m_handle = null;
        return true;
    }
}
