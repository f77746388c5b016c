/*
 * Presents a pooled physical connection to callers as a java.sql.Connection. Nearly every method
 * runs checkIfOpen, forwards the call to the connection returned by getConnection, and on an
 * SQLException throws whatever handleException returns, so errors from the open check and from the
 * driver follow one path. Only the six prepareStatement overloads wrap their result, passing the
 * driver's statement to createPreparedStatementHandle together with the pooled connection.
 * Statement, CallableStatement, metadata and LOB objects are returned as the physical connection
 * creates them. isValid, both setClientInfo methods, unwrap and isWrapperFor are the methods that
 * skip checkIfOpen.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SConnectionHandle;
import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * JDBC 4.2 connection handle. Each call checks that the handle is open, delegates to the physical
 * connection and passes errors through handleException. Prepared statements are wrapped in
 * handles so their closes and errors reach the pool.
 */
public class S42ConnectionHandle extends SConnectionHandle {

    /**
     * Both arguments are passed unchanged to SConnectionHandle, which holds the state every method
     * here reads through getConnection and getPooledConnection; this class keeps no fields of its
     * own.
     */
    public S42ConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException {
        super(connection, pooledConnection);
    }

    /**
     * All six prepareStatement overloads build their handle here, so a subclass can override this
     * one method to change the handle type for every overload. The handle is given the pooled
     * connection, not this handle. The method declares no checked exception, so wrapping cannot
     * add a failure to the caller's try block.
     */
    protected S42PreparedStatementHandle createPreparedStatementHandle(PreparedStatement delegatePreparedStmt) {
        return new S42PreparedStatementHandle(getPooledConnection(), delegatePreparedStmt);
    }

    /** A closed handle is not valid. */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        try {
            // The && short-circuits: once the handle is closed the answer is false and the
            // physical connection is not asked at all. The timeout is forwarded unchanged, so any
            // range check on it is left to the physical connection.
            return !isClosed() && getConnection().isValid(timeout);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * No open check is made; the call goes straight to the physical connection even when the
     * handle is closed.
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            getConnection().setClientInfo(name, value);
        } catch (SQLClientInfoException e) {
            // The value handleException returns is dropped and the caught exception itself is
            // rethrown. This keeps the declared SQLClientInfoException type and its
            // failed-property details, while handleException still sees the error.
            handleException(e);
            throw e;
        }
    }

    /**
     * Same pattern as the single-property form: no open check, and the original
     * SQLClientInfoException is rethrown after handleException has seen it.
     */
    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        try {
            getConnection().setClientInfo(properties);
        } catch (SQLClientInfoException e) {
            handleException(e);
            throw e;
        }
    }

    /**
     * Wrapper resolution is done on this handle itself, and no open check is made here.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public Statement createStatement() throws SQLException {
        try {
            // checkIfOpen sits inside the try, so the error for a closed handle is passed through
            // handleException just like an error from the driver.
            checkIfOpen();
            // The Statement is returned unwrapped, so its close and its errors go straight to the
            // physical connection rather than through a handle.
            return getConnection().createStatement();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        try {
            checkIfOpen();
            // Callable statements are not wrapped either, unlike the prepareStatement results.
            return getConnection().prepareCall(sql);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().nativeSQL(sql);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * The setting is applied to the physical connection itself; the handle records no copy of it.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getAutoCommit();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void commit() throws SQLException {
        // Commit, rollback and the savepoint methods act on the physical connection's transaction;
        // the handle keeps no transaction state of its own.
        try {
            checkIfOpen();
            getConnection().commit();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void rollback() throws SQLException {
        try {
            checkIfOpen();
            getConnection().rollback();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        try {
            checkIfOpen();
            // The metadata object is the physical connection's own and is returned as is.
            return getConnection().getMetaData();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setReadOnly(readOnly);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().isReadOnly();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setCatalog(catalog);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public String getCatalog() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getCatalog();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * The isolation level code is passed through unchecked; rejecting an unsupported level is left
     * to the physical connection.
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setTransactionIsolation(level);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getTransactionIsolation();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getWarnings();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            checkIfOpen();
            getConnection().clearWarnings();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * The result-set type and concurrency codes are passed through unchecked; rejecting an
     * unsupported combination is left to the physical connection.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createStatement(resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().prepareCall(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * The map comes straight from the physical connection, with nothing added or filtered here.
     */
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getTypeMap();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setTypeMap(map);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setHoldability(holdability);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getHoldability() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getHoldability();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * The Savepoint object comes from the physical connection and is returned unwrapped, so it can
     * be handed back to rollback(Savepoint) or releaseSavepoint unchanged.
     */
    @Override
    public Savepoint setSavepoint() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().setSavepoint();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().setSavepoint(name);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            checkIfOpen();
            getConnection().rollback(savepoint);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            checkIfOpen();
            getConnection().releaseSavepoint(savepoint);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * LOB, SQLXML, Array and Struct objects are created by the physical connection and returned as
     * is.
     */
    @Override
    public Clob createClob() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createClob();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public Blob createBlob() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createBlob();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public NClob createNClob() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createNClob();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createSQLXML();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        // Unlike the two setClientInfo methods, the getters do check that the handle is open.
        try {
            checkIfOpen();
            return getConnection().getClientInfo(name);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getClientInfo();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createArrayOf(typeName, elements);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        try {
            checkIfOpen();
            return getConnection().createStruct(typeName, attributes);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setSchema(schema);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public String getSchema() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getSchema();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * abort also goes through checkIfOpen first. Calling it on a closed handle therefore raises
     * the open-check error through handleException instead of reaching the physical connection.
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        try {
            checkIfOpen();
            getConnection().abort(executor);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * The executor and millisecond value are forwarded unchanged; validating them, such as a
     * negative timeout, is up to the physical connection.
     */
    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        try {
            checkIfOpen();
            getConnection().setNetworkTimeout(executor, milliseconds);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * The timeout is read from the physical connection each time; the handle stores no value of
     * its own.
     */
    @Override
    public int getNetworkTimeout() throws SQLException {
        try {
            checkIfOpen();
            return getConnection().getNetworkTimeout();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        try {
            checkIfOpen();
            // If the driver's prepare throws, no handle is built and the error goes through
            // handleException. On success the caller gets the handle, never the driver's
            // statement.
            return createPreparedStatementHandle(getConnection().prepareStatement(sql));
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            checkIfOpen();
            return createPreparedStatementHandle(getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency));
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            checkIfOpen();
            return createPreparedStatementHandle(getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            checkIfOpen();
            return createPreparedStatementHandle(getConnection().prepareStatement(sql, autoGeneratedKeys));
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        try {
            checkIfOpen();
            return createPreparedStatementHandle(getConnection().prepareStatement(sql, columnIndexes));
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    /**
     * Column indexes or names are passed unchanged, so a null or empty array is handled by the
     * driver's prepareStatement.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        try {
            checkIfOpen();
            return createPreparedStatementHandle(getConnection().prepareStatement(sql, columnNames));
        } catch (SQLException e) {
            throw handleException(e);
        }
    }
}
