/*
 * Maps JDBC connection calls onto a DSI connection. Settings such as auto-commit, read-only and
 * isolation are stored as numeric properties through getLongProperty and setLongProperty, and each
 * statement, prepared statement or call gets a fresh DSI statement that is handed to the object
 * factory and closed again if the factory fails. Commit, rollback and every savepoint operation
 * need auto-commit off; savepoints live in m_savepoints in creation order, guarded by a lock on
 * that list, and are cleared by commit, rollback, enabling auto-commit and abort. Holdability is
 * only validated and kept here, and schema access runs SQL on a short-lived statement.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.jdbc.jdbc43.utilities.QuotingUtilities;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ClientInfoException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

/**
 * The JDBC 4.2 connection. Auto-commit (property 19), read-only (16) and the isolation level (26)
 * are DSI connection properties; statements and metadata come from the object factory.
 */
public class S42Connection extends SConnection {
    /**
     * The holdability used by the create, prepare and call overloads that take none; it is
     * validated with the other options but not handed to the factory, which receives only the
     * type.
     */
    private int m_holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    /**
     * Private to this class, so nothing clears it: savepoint ids keep growing for the life of the
     * connection, and named savepoints use up a number as well.
     */
    private int m_savepointCounter;

    public S42Connection(IConnection dsiConnection, String url, IJDBCObjectFactory objectFactory) throws SQLException {
        super(dsiConnection, url, objectFactory);
    }

    /**
     * A savepoint: named by the caller, or numbered (with a DSI name made from its number).
     */
    private static class SSavepoint implements Savepoint {
        private final String m_name;
        private final int m_id;

        SSavepoint(String name, int id) {
            m_name = name;
            m_id = id;
        }

        /**
         * Numbered savepoint 3 is created on the server as jdbc_savepoint_3; a named one is used
         * verbatim, so two savepoints with the same name map to one server name.
         */
        String getDSIName() {
            return null == m_name ? "jdbc_savepoint_" + m_id : m_name;
        }

        /**
         * Follows the JDBC rule that only unnamed savepoints have an id, even though a named one
         * also holds a counter value.
         */
        public int getSavepointId() throws SQLException {
            if (null != m_name) {
                throw new SQLException("A named savepoint has no id.", "HY000");
            }
            return m_id;
        }

        public String getSavepointName() throws SQLException {
            if (null == m_name) {
                throw new SQLException("A numbered savepoint has no name.", "HY000");
            }
            return m_name;
        }
    }

    /**
     * Every property read checks the open state first, so getters built on it fail on a closed
     * connection; any failure while reading the value, checked or not, becomes an SQLException.
     */
    private long getLongProperty(int key) throws SQLException {
        checkIfOpen();
        try {
            return getDSIConnection().getProperty(key).getLong();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    private void setLongProperty(int key, long value) throws SQLException {
        checkIfOpen();
        try {
            getDSIConnection().setProperty(key, new Variant(3, Long.valueOf(value)));
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    /**
     * Returns a new DSI statement on each call; the caller owns it and must close it if it cannot
     * pass it on.
     */
    private IStatement createDSIStatement() throws SQLException {
        checkIfOpen();
        try {
            return getDSIConnection().createStatement();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    /** Checks the options; other than forward-only and read-only they become those, with a warning. */
    private int checkResultSetOptions(int type, int concurrency, int holdability) throws SQLException {
        checkIfOpen();
        // Type and concurrency are checked before holdability, so a bad type reports HY024 even
        // when the holdability is also wrong.
        if ((ResultSet.TYPE_FORWARD_ONLY != type && ResultSet.TYPE_SCROLL_INSENSITIVE != type && ResultSet.TYPE_SCROLL_SENSITIVE != type)
                || (ResultSet.CONCUR_READ_ONLY != concurrency && ResultSet.CONCUR_UPDATABLE != concurrency)) {
            throw new SQLException("Invalid result set type or concurrency.", "HY024");
        }
        checkHoldability(holdability);
        // For example, TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY passes the checks and adds
        // one 01S02 warning, and the statement is created forward-only; the return value is always
        // TYPE_FORWARD_ONLY.
        if (ResultSet.TYPE_FORWARD_ONLY != type || ResultSet.CONCUR_READ_ONLY != concurrency) {
            addWarning(new SQLWarning("Only forward-only, read-only result sets are supported; those are used.", "01S02"));
        }
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    private static void checkHoldability(int holdability) throws SQLException {
        if (ResultSet.HOLD_CURSORS_OVER_COMMIT != holdability && ResultSet.CLOSE_CURSORS_AT_COMMIT != holdability) {
            throw new SQLException("Invalid result set holdability.", "HY024");
        }
    }

    /** Throws when auto-commit is on (no transaction to end or mark). */
    private void checkManualCommit() throws SQLException {
        // getAutoCommit reads property 19 after its own open check, so a closed connection fails
        // with that error before this one.
        if (getAutoCommit()) {
            throw new SQLException("The connection is in auto-commit mode.", "25000");
        }
    }

    /** The position of a savepoint of the current transaction. */
    private int indexOfSavepoint(Savepoint savepoint) throws SQLException {
        // SSavepoint does not override equals, so only the very object returned by setSavepoint on
        // this connection is found; one already dropped by a later rollback or release is not.
        int index = m_savepoints.indexOf(savepoint);
        if (index < 0) {
            throw new SQLException("The savepoint is not valid in the current transaction.", "3B001");
        }
        return index;
    }

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, m_holdability);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, m_holdability);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, resultSetType, resultSetConcurrency, resultSetHoldability);
        // Options are checked before the DSI statement exists, so invalid options allocate
        // nothing.
        int type = checkResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
        IStatement statement = createDSIStatement();
        try {
            return getObjectFactory().newStatement(statement, this, type);
        } catch (SQLException e) {
            // Only an SQLException from the factory is caught; the DSI statement is closed so it
            // does not outlive the failed call, and the error is rethrown unchanged.
            statement.close();
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, m_holdability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, m_holdability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        int type = checkResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
        IStatement statement = createDSIStatement();
        try {
            return getObjectFactory().newPreparedStatement(sql, statement, this, type);
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // Only RETURN_GENERATED_KEYS is refused; NO_GENERATED_KEYS or any other value gives a
        // plain prepared statement.
        if (Statement.RETURN_GENERATED_KEYS == autoGeneratedKeys) {
            throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
        }
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, m_holdability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, m_holdability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        int type = checkResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
        IStatement statement = createDSIStatement();
        try {
            return getObjectFactory().newCallableStatement(sql, statement, this, type);
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    public String nativeSQL(String sql) throws SQLException {
        checkIfOpen();
        // The SQL is returned as given, with no escape syntax translated.
        return sql;
    }

    /** Turning auto-commit on commits the open transaction first. */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, autoCommit);
        // Setting the current value does nothing, so it never triggers an extra commit.
        if (autoCommit == getAutoCommit()) {
            return;
        }
        if (autoCommit) {
            try {
                // The commit runs before the property changes; if it fails, auto-commit stays off
                // and the savepoints are kept.
                getDSIConnection().commit();
            } catch (Exception e) {
                throw toSQLException(e);
            }
            clearSavepoints();
        }
        // Auto-commit is stored as 1 or 0, and getAutoCommit treats only 1 as on.
        setLongProperty(19, autoCommit ? 1L : 0L);
    }

    public boolean getAutoCommit() throws SQLException {
        return 1L == getLongProperty(19);
    }

    public void commit() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkManualCommit();
        try {
            getDSIConnection().commit();
        } catch (Exception e) {
            throw toSQLException(e);
        } finally {
            // Savepoints are cleared in finally, so even after a failed commit none of them stays
            // valid here.
            clearSavepoints();
        }
    }

    public void rollback() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkManualCommit();
        try {
            getDSIConnection().rollback();
        } catch (Exception e) {
            throw toSQLException(e);
        } finally {
            // As with commit, the list is emptied even when the rollback fails.
            clearSavepoints();
        }
    }

    public Savepoint setSavepoint() throws SQLException {
        return addSavepoint(null);
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        // Only null is rejected; an empty name is passed on to the server as it is.
        if (null == name) {
            throw new SQLException("The savepoint name is null.", "HY009");
        }
        return addSavepoint(name);
    }

    private Savepoint addSavepoint(String name) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, name);
        checkManualCommit();
        // The counter increment, the server call and the list append happen under one lock, so
        // concurrent callers get distinct ids and the list stays in creation order.
        synchronized (m_savepoints) {
            SSavepoint savepoint = new SSavepoint(name, ++m_savepointCounter);
            try {
                // The server savepoint is created before it is recorded, so a failed call adds
                // nothing to the list but still uses up its number: after savepoints 1 and 2, a
                // failed third call makes the next one 4.
                getDSIConnection().createSavepoint(savepoint.getDSIName());
            } catch (Exception e) {
                throw toSQLException(e);
            }
            m_savepoints.add(savepoint);
            return savepoint;
        }
    }

    /** Rolls back to the savepoint, which stays valid; later savepoints are dropped. */
    public void rollback(Savepoint savepoint) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, savepoint);
        checkManualCommit();
        synchronized (m_savepoints) {
            // The lookup runs before the server call, so an unknown savepoint fails with 3B001
            // without touching the transaction.
            int index = indexOfSavepoint(savepoint);
            try {
                getDSIConnection().rollback(((SSavepoint)savepoint).getDSIName());
            } catch (Exception e) {
                throw toSQLException(e);
            }
            // With savepoints [A, B, C], rolling back to B leaves [A, B].
            m_savepoints.subList(index + 1, m_savepoints.size()).clear();
        }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, savepoint);
        checkManualCommit();
        synchronized (m_savepoints) {
            int index = indexOfSavepoint(savepoint);
            try {
                getDSIConnection().releaseSavepoint(((SSavepoint)savepoint).getDSIName());
            } catch (Exception e) {
                throw toSQLException(e);
            }
            // Release drops the savepoint itself and every later one: from [A, B, C], releasing B
            // leaves [A].
            m_savepoints.subList(index, m_savepoints.size()).clear();
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkIfOpen();
        // A new metadata object is built on every call.
        return getObjectFactory().newDatabaseMetaData(this, m_logger);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, readOnly);
        // Read-only is property 16, stored as 1 or 0; setLongProperty does the open check.
        setLongProperty(16, readOnly ? 1L : 0L);
    }

    public boolean isReadOnly() throws SQLException {
        return 1L == getLongProperty(16);
    }

    /** Catalogs cannot be switched within a connection; the call is ignored. */
    public void setCatalog(String catalog) throws SQLException {
        checkIfOpen();
    }

    /** The database of the connection (property 22). */
    public String getCatalog() throws SQLException {
        checkIfOpen();
        try {
            // The name is property 22 read as a string; a closed connection fails at checkIfOpen
            // first.
            return getDSIConnection().getProperty(22).getString();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    public void setTransactionIsolation(int level) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, level);
        // TRANSACTION_NONE and any unknown number are rejected with HY024 before the property is
        // touched.
        if (TRANSACTION_READ_UNCOMMITTED != level && TRANSACTION_READ_COMMITTED != level
                && TRANSACTION_REPEATABLE_READ != level && TRANSACTION_SERIALIZABLE != level) {
            throw new SQLException("Invalid transaction isolation level " + level + ".", "HY024");
        }
        setLongProperty(26, level);
    }

    public int getTransactionIsolation() throws SQLException {
        // The level was stored as a long from an int, so the cast back restores it exactly.
        return (int)getLongProperty(26);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkIfOpen();
        // A fresh empty map on each call, so changes made by the caller do not reach the
        // connection.
        return new HashMap<>();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkIfOpen();
        // A null or empty map is accepted and ignored; only a map with entries is refused.
        if (null != map && !map.isEmpty()) {
            throw new SQLFeatureNotSupportedException("Type maps are not supported.");
        }
    }

    public void setHoldability(int holdability) throws SQLException {
        checkIfOpen();
        // The value is validated and stored; it does not change statements already created.
        checkHoldability(holdability);
        m_holdability = holdability;
    }

    public int getHoldability() throws SQLException {
        checkIfOpen();
        return m_holdability;
    }

    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createClob is not supported.");
    }

    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createBlob is not supported.");
    }

    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createNClob is not supported.");
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("createSQLXML is not supported.");
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException("createArrayOf is not supported.");
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStruct is not supported.");
    }

    /** Asks the server whether the connection still works; the timeout is not applied. */
    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0) {
            throw new SQLException("The timeout must not be negative.", "HY024");
        }
        // A closed connection returns false without contacting the server; a negative timeout is
        // rejected even when closed.
        return !m_isClosed && getDSIConnection().isAlive();
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        LogUtilities.logFunctionEntrance(m_logger, name, value);
        // The failed-property map is built up front for the single name, with reason unknown, and
        // both failure paths use it.
        Map<String, ClientInfoStatus> failed = Collections.singletonMap(name, ClientInfoStatus.REASON_UNKNOWN);
        if (m_isClosed) {
            throw new SQLClientInfoException("The connection is closed.", "08003", failed);
        }
        try {
            getDSIConnection().setClientInfoProperty(name, value);
        } catch (ClientInfoException e) {
            SQLException converted = toSQLException(e);
            // A converted SQLClientInfoException is kept as is; any other conversion result is
            // wrapped, so the caller always gets the failed-property map.
            throw converted instanceof SQLClientInfoException ? (SQLClientInfoException)converted : new SQLClientInfoException(e.getMessage(), failed, e);
        }
    }

    /** Replaces the client info: properties not in the argument are cleared. */
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        Map<String, ClientInfoStatus> failed = new HashMap<>();
        SQLClientInfoException cause = null;
        // The TreeSet applies names in sorted order and merges in the names already set on the
        // connection, whose missing values read as null and so are cleared: with current {A, B}
        // and argument {B=1, C=2}, the calls set A to null, B to 1 and C to 2.
        Set<String> names = new TreeSet<>(properties.stringPropertyNames());
        // On a closed connection only the given names are tried, and each attempt fails with 08003
        // and is collected.
        if (!m_isClosed) {
            names.addAll(getDSIConnection().getClientInfoProperties().keySet());
        }
        // A failure does not stop the loop; failed names are collected, and the last exception
        // supplies the message and SQLState of the one thrown at the end.
        for (String name : names) {
            try {
                setClientInfo(name, properties.getProperty(name));
            } catch (SQLClientInfoException e) {
                failed.putAll(e.getFailedProperties());
                cause = e;
            }
        }
        if (null != cause) {
            throw new SQLClientInfoException(cause.getMessage(), cause.getSQLState(), failed, cause);
        }
    }

    public String getClientInfo(String name) throws SQLException {
        checkIfOpen();
        return getDSIConnection().getClientInfoProperty(name);
    }

    public Properties getClientInfo() throws SQLException {
        checkIfOpen();
        Properties properties = new Properties();
        for (String name : getDSIConnection().getClientInfoProperties().keySet()) {
            String value = getDSIConnection().getClientInfoProperty(name);
            // Null values are skipped because Properties, being a Hashtable, rejects null values.
            if (null != value) {
                properties.setProperty(name, value);
            }
        }
        return properties;
    }

    /** Sets the search path to the schema alone. */
    public void setSchema(String schema) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, schema);
        checkIfOpen();
        if (null == schema) {
            throw new SQLException("The schema name is null.", "HY009");
        }
        // The name goes through enquoteIdentifier before it is placed in the SQL, and the search
        // path is replaced rather than extended.
        runSessionQuery("set search_path to " + QuotingUtilities.enquoteIdentifier(schema, false, getDSIConnection()));
    }

    /** The first schema of the search path, as the server reports it. */
    public String getSchema() throws SQLException {
        checkIfOpen();
        // Returns null when the query yields no row.
        return runSessionQuery("select current_schema()");
    }

    /** Runs sql on a statement of its own; the first value of its first row, if any. */
    private String runSessionQuery(String sql) throws SQLException {
        IStatement statement = createDSIStatement();
        try {
            // The DSI statement returns a list of results; an Exception in the list is rethrown,
            // so the first error ends the loop and reaches the caller through the catch below.
            List<Object> results = statement.execute(sql, null);
            String value = null;
            for (Object result : results) {
                if (result instanceof Exception) {
                    throw (Exception)result;
                }
                if (result instanceof IResultSet) {
                    IResultSet resultSet = (IResultSet)result;
                    // Only the first row of the first result set that has one is read, at index 0
                    // into a DataWrapper and taken as a VarChar; every result set is closed, read
                    // or not.
                    if (null == value && resultSet.moveToNextRow()) {
                        DataWrapper data = new DataWrapper();
                        resultSet.getData(0, 0L, -1L, data);
                        value = data.getVarChar();
                    }
                    resultSet.close();
                }
            }
            return value;
        } catch (Exception e) {
            throw toSQLException(e);
        } finally {
            // The statement is closed on every path, including errors.
            statement.close();
        }
    }

    /** Marks the connection closed at once and closes the DSI connection on the executor. */
    public void abort(Executor executor) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        // A null executor is rejected before the closed check, so even an aborted connection
        // reports it.
        if (null == executor) {
            throw new SQLException("The executor is null.", "HY009");
        }
        if (!m_isClosed) {
            // The flag is set before the close is scheduled, so other calls see the connection as
            // closed at once and a second abort does nothing.
            m_isClosed = true;
            clearSavepoints();
            // The DSI close runs on the executor's thread; this method does not wait for it.
            executor.execute(() -> getDSIConnection().close());
        }
    }

    /** Milliseconds to wait for the server before the connection fails; 0 waits without limit. */
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, milliseconds);
        checkIfOpen();
        // The executor is only checked for null; the timeout alone goes to the DSI connection.
        if (null == executor || milliseconds < 0) {
            throw new SQLException("The executor is null or the timeout is negative.", "HY024");
        }
        try {
            getDSIConnection().setNetworkTimeout(milliseconds);
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    public int getNetworkTimeout() throws SQLException {
        checkIfOpen();
        // Returns whatever the DSI connection reports, which setNetworkTimeout sets in
        // milliseconds.
        return getDSIConnection().getNetworkTimeout();
    }
}
