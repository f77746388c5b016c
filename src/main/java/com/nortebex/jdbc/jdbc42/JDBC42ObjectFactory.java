/*
 * Builds the JDBC 4.2 objects of the driver. Each protected create method returns one S42 class,
 * passing its arguments through and casting the connection types where the S42 constructors need
 * them. newResultSet and newArray are public and build their objects directly: newResultSet picks
 * the class from the updatable flag and the constructor from whether the parent is a statement.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.future.IJDBCArray;
import com.nortebex.dsi.dataengine.interfaces.future.IResultSet;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.common.SCallableStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SConnectionHandle;
import com.nortebex.jdbc.common.SDatabaseMetaData;
import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.common.SPreparedStatement;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.jdbc.interfaces.IResultSetParent;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Builds the S42 driver objects. The casts assume the objects passed in were made by this same
 * factory (or a subclass of it).
 */
public class JDBC42ObjectFactory extends JDBCObjectFactory {
    public JDBC42ObjectFactory() {
    }

    protected SCallableStatement createCallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        return new S42CallableStatement(sql, statement, connection, resultSetType);
    }

    protected SConnection createConnection(IConnection connection, String url) throws SQLException {
        // The connection receives this factory as well as the DSI connection and URL.
        return new S42Connection(connection, url, this);
    }

    protected SConnectionHandle createConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException {
        return new S42ConnectionHandle((S42Connection)connection, (S42PooledConnection)pooledConnection);
    }

    protected SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
        return new S42DatabaseMetaData((S42Connection)connection, logger);
    }

    protected SPreparedStatement createPreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        return new S42PreparedStatement(sql, statement, connection, resultSetType);
    }

    protected PooledConnection createPooledConnection(SConnection connection) throws SQLException {
        return new S42PooledConnection((S42Connection)connection);
    }

    protected SStatement createStatement(IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        return new S42Statement(statement, connection, resultSetType);
    }

    /**
     * A result set owned by its statement, or, for a parent that is not a statement (the
     * metadata), bound to the parent's connection.
     */
    public ResultSet newResultSet(IResultSetParent parent, IResultSet resultSet, boolean updatable, ILogger logger) throws SQLException {
        // A parent that is not an SStatement, such as the database metadata, leaves statement null
        // and takes the connection branch below.
        SStatement statement = parent instanceof SStatement ? (SStatement)parent : null;
        // Assigning to the older DSI IResultSet type needs no cast, so the future interface is a
        // subtype of it; the S42 result set constructors take this older type.
        com.nortebex.dsi.dataengine.interfaces.IResultSet originalResultSet = resultSet;
        if (updatable) {
            // A statement parent gives a result set tied to that statement; otherwise the result
            // set gets only the DSI connection reached through
            // getJDBCConnection().getConnection().
            return null != statement
                    ? new S42UpdatableForwardResultSet(statement, originalResultSet, logger)
                    : new S42UpdatableForwardResultSet(parent.getJDBCConnection().getConnection(), originalResultSet, logger);
        }
        return null != statement
                ? new S42ForwardResultSet(statement, originalResultSet, logger)
                : new S42ForwardResultSet(parent.getJDBCConnection().getConnection(), originalResultSet, logger);
    }

    public IJDBCArray newArray(IArray arrayData, SConnection connection, IWarningListener warningListener, ILogger logger) throws SQLException {
        // The array receives the DSI connection rather than the SConnection, along with the
        // caller's warning listener, which the nested arrays it hands out also share.
        return new S42Array(arrayData, connection.getConnection(), logger, warningListener);
    }
}
