/*
 * Builds the driver's statements, connections, connection handles, metadata and pooled
 * connections: each public newX method passes its arguments unchanged to an abstract createX
 * method that a subclass implements, adding only casts between the interface and S types.
 * AbstractDataSource calls newConnection once a DSI connection is open, and newPooledConnection to
 * wrap that connection.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.interfaces.IConnectionHandle;
import com.nortebex.jdbc.interfaces.IDatabaseMetaData;
import com.nortebex.jdbc.interfaces.IJDBCCallableStatement;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.jdbc.interfaces.IJDBCPreparedStatement;
import com.nortebex.jdbc.interfaces.IJDBCStatement;
import com.nortebex.jdbc.interfaces.IPooledConnection;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Base of the per-version factories: each public newX method builds its object through the
 * matching protected createX method, which the version's factory implements.
 */
public abstract class JDBCObjectFactory implements IJDBCObjectFactory {
    protected abstract SCallableStatement createCallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException;

    protected abstract SConnection createConnection(IConnection connection, String url) throws SQLException;

    protected abstract SConnectionHandle createConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException;

    protected abstract SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException;

    protected abstract SPreparedStatement createPreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException;

    protected abstract PooledConnection createPooledConnection(SConnection connection) throws SQLException;

    protected abstract SStatement createStatement(IStatement statement, SConnection connection, int resultSetType) throws SQLException;

    public IJDBCCallableStatement newCallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        return createCallableStatement(sql, statement, connection, resultSetType);
    }

    /**
     * The url comes from AbstractDataSource.connect, built from the host, port and database
     * properties; host db1, port 5433 and database sales give "jdbc:" + subprotocol +
     * "://db1:5433/sales".
     */
    public SConnection newConnection(IConnection connection, String url) throws SQLException {
        return createConnection(connection, url);
    }

    /**
     * The cast requires the pooled connection to be an SPooledConnection; any other
     * IPooledConnection implementation throws ClassCastException before createConnectionHandle
     * runs.
     */
    public IConnectionHandle newConnectionHandle(SConnection connection, IPooledConnection pooledConnection) throws SQLException {
        return createConnectionHandle(connection, (SPooledConnection)pooledConnection);
    }

    public IDatabaseMetaData newDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
        return createDatabaseMetaData(connection, logger);
    }

    public IJDBCPreparedStatement newPreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        return createPreparedStatement(sql, statement, connection, resultSetType);
    }

    /**
     * createPooledConnection is declared to return only a javax.sql.PooledConnection, so each
     * implementation's object must also implement IPooledConnection or this cast throws
     * ClassCastException.
     */
    public IPooledConnection newPooledConnection(SConnection connection) throws SQLException {
        return (IPooledConnection)createPooledConnection(connection);
    }

    public IJDBCStatement newStatement(IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        return createStatement(statement, connection, resultSetType);
    }
}
