package com.nortebex.jdbc.interfaces;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.future.IJDBCArray;
import com.nortebex.dsi.dataengine.interfaces.future.IResultSet;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds the JDBC objects of one JDBC version. The int argument of the statement methods is the
 * java.sql.ResultSet type of the statement's results.
 */
public interface IJDBCObjectFactory {
    /**
     * The callable statement for sql over the given DSI statement.
     */
    IJDBCCallableStatement newCallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException;

    SConnection newConnection(IConnection connection, String url) throws SQLException;

    /**
     * A handle over connection that belongs to pooledConnection.
     */
    IConnectionHandle newConnectionHandle(SConnection connection, IPooledConnection pooledConnection) throws SQLException;

    IDatabaseMetaData newDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException;

    IJDBCPreparedStatement newPreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException;

    /**
     * Wraps connection for pooling; its handles come from newConnectionHandle.
     */
    IPooledConnection newPooledConnection(SConnection connection) throws SQLException;

    IJDBCStatement newStatement(IStatement statement, SConnection connection, int resultSetType) throws SQLException;

    /**
     * Wraps a DSI result; updatable picks the updatable result set class.
     */
    ResultSet newResultSet(IResultSetParent parent, IResultSet resultSet, boolean updatable, ILogger logger) throws SQLException;

    /**
     * Wraps a DSI array value. The warning listener and logger are passed to the array.
     */
    IJDBCArray newArray(IArray array, SConnection connection, IWarningListener warningListener, ILogger logger) throws SQLException;
}
