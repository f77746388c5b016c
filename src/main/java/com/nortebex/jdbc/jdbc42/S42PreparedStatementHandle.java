/*
 * Gives an application a prepared statement that forwards each call to a physical statement and
 * reports what happens to the pooled connection that owns it. Every forwarding method catches
 * SQLException and passes it to handleException. That method tells the pool's statement listeners
 * and, for SQLSTATE class 08, its connection listeners, then hands back the same exception to be
 * rethrown. A closed flag is set only once the physical close succeeds; it stops events after
 * close and turns a second close into a no-op. getConnection returns the connection handle
 * captured at construction, so the application never gets the physical connection from this
 * statement.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Prepared statement given out through a connection handle. Each call delegates to the physical
 * statement; errors fire statementErrorOccurred and close fires statementClosed.
 */
public class S42PreparedStatementHandle implements PreparedStatement {

    /**
     * Owns the listeners that hear about errors and closes on this handle, and supplies the
     * connection handle.
     */
    private final SPooledConnection m_pooledConnection;

    /**
     * The physical statement does all the work; every call except unwrap and isWrapperFor goes to
     * it.
     */
    private final PreparedStatement m_preparedStatement;

    /** The connection handle that prepared the statement. */
    private final Connection m_connectionHandle;

    /**
     * Becomes true only after the physical close succeeds; while it is true, handleException fires
     * no events and close returns at once. isClosed does not read it.
     */
    private boolean m_isClosed = false;

    /**
     * The handle is read once here, so getConnection returns this same object for the life of the
     * statement; pooledConnection must not be null because getHandle is called on it.
     */
    public S42PreparedStatementHandle(SPooledConnection pooledConnection, PreparedStatement delegatePreparedStmt) {
        m_pooledConnection = pooledConnection;
        m_preparedStatement = delegatePreparedStmt;
        m_connectionHandle = pooledConnection.getHandle();
    }

    /** @return The physical statement. */
    protected PreparedStatement getPreparedStatement() {
        // Every forwarding method reaches the physical statement through this getter, so a
        // subclass override changes the target of all of them.
        return m_preparedStatement;
    }

    protected SPooledConnection getPooledConnection() {
        return m_pooledConnection;
    }

    /**
     * Reports an error of an open handle to the pool's statement listeners, and a fatal one
     * (SQLSTATE class 08) to its connection listeners too.
     *
     * @return The exception, for the caller to throw.
     */
    protected SQLException handleException(SQLException e) {
        // After close, errors from the closed physical statement are rethrown without events, so
        // listeners hear nothing more about a handle they were told is closed.
        if (!m_isClosed) {
            m_pooledConnection.fireStatementErrorOccurred(this, e);
            // The null check covers exceptions with no SQLSTATE. Example: 08S01 starts with 08, so
            // the statement error and then the connection error both fire; 42000 fires only the
            // statement error.
            if (null != e.getSQLState() && e.getSQLState().startsWith("08")) {
                m_pooledConnection.fireConnectionErrorOccurred(e);
            }
        }
        // Returning the same object rather than a wrapper lets callers write throw
        // handleException(e), and a subclass such as BatchUpdateException keeps its type and data.
        return e;
    }

    /**
     * Closes the physical statement and fires statementClosed. Closing again does nothing.
     */
    @Override
    public void close() throws SQLException {
        // Repeat closes stop here, so statementClosed fires at most once per handle.
        if (m_isClosed) {
            return;
        }
        try {
            // If this throws, the flag below stays false: the failure is reported as a statement
            // error, the handle still counts as open, and a later close tries again.
            getPreparedStatement().close();
        } catch (SQLException e) {
            throw handleException(e);
        }
        m_isClosed = true;
        // The event is fired after the flag is set, so any later error on this handle is rethrown
        // without events.
        m_pooledConnection.fireStatementClosed(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // WrapperUtilities is asked about this handle itself, not about the physical statement.
        return WrapperUtilities.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        try {
            // The physical result set is returned unwrapped; calls made on it do not pass through
            // this handle, so its errors fire no pool events.
            return getPreparedStatement().executeQuery();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        try {
            return getPreparedStatement().executeUpdate();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try {
            // Per JDBC, parameter indexes are 1-based; they are checked by the physical statement,
            // not here. sqlType is a java.sql.Types code.
            getPreparedStatement().setNull(parameterIndex, sqlType);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        try {
            getPreparedStatement().setBoolean(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        try {
            getPreparedStatement().setByte(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        try {
            getPreparedStatement().setShort(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        try {
            getPreparedStatement().setInt(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        try {
            getPreparedStatement().setLong(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        try {
            getPreparedStatement().setFloat(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        try {
            getPreparedStatement().setDouble(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        try {
            getPreparedStatement().setBigDecimal(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        try {
            // A null string is passed on unchanged, and the physical statement decides how it
            // binds.
            getPreparedStatement().setString(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            getPreparedStatement().setBytes(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        try {
            // Without a Calendar, the physical statement chooses the time zone for the conversion;
            // the three-argument overload further down passes one in.
            getPreparedStatement().setDate(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        try {
            getPreparedStatement().setTime(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        try {
            getPreparedStatement().setTimestamp(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            // The int-length and long-length stream overloads each map to the physical overload of
            // the same shape, so the length type reaches the physical statement unchanged.
            getPreparedStatement().setAsciiStream(parameterIndex, x, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            // setUnicodeStream is deprecated in JDBC but is still forwarded; if the physical
            // statement refuses it, that SQLException is reported like any other.
            getPreparedStatement().setUnicodeStream(parameterIndex, x, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            getPreparedStatement().setBinaryStream(parameterIndex, x, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        try {
            // Only the physical statement's bindings are cleared, because the handle keeps no
            // parameter state of its own.
            getPreparedStatement().clearParameters();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        try {
            // targetSqlType is a java.sql.Types code; the physical statement converts x to it.
            getPreparedStatement().setObject(parameterIndex, x, targetSqlType);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        try {
            getPreparedStatement().setObject(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean execute() throws SQLException {
        try {
            // Per JDBC, true means the first result is a result set, fetched with getResultSet;
            // false means an update count or no result.
            return getPreparedStatement().execute();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void addBatch() throws SQLException {
        try {
            // The current bindings are queued on the physical statement; the batch lives there, so
            // clearBatch and executeBatch on this handle act on the same queue.
            getPreparedStatement().addBatch();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        try {
            getPreparedStatement().setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        try {
            getPreparedStatement().setRef(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        try {
            getPreparedStatement().setBlob(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        try {
            getPreparedStatement().setClob(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        try {
            getPreparedStatement().setArray(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            // JDBC allows null here, and a null from the physical statement is passed on as is;
            // the metadata object is not wrapped.
            return getPreparedStatement().getMetaData();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        try {
            // Per JDBC, cal sets the time zone used for the conversion; it is passed on unchanged.
            getPreparedStatement().setDate(parameterIndex, x, cal);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        try {
            getPreparedStatement().setTime(parameterIndex, x, cal);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        try {
            getPreparedStatement().setTimestamp(parameterIndex, x, cal);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        try {
            // In this form of setNull, typeName names a user-defined or REF type, per JDBC.
            getPreparedStatement().setNull(parameterIndex, sqlType, typeName);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        try {
            getPreparedStatement().setURL(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            // Parameter metadata is fetched from the physical statement on each call, not cached.
            return getPreparedStatement().getParameterMetaData();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        try {
            getPreparedStatement().setRowId(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
            getPreparedStatement().setNString(parameterIndex, value);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            getPreparedStatement().setNCharacterStream(parameterIndex, value, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        try {
            getPreparedStatement().setNClob(parameterIndex, value);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            getPreparedStatement().setClob(parameterIndex, reader, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        try {
            getPreparedStatement().setBlob(parameterIndex, inputStream, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            getPreparedStatement().setNClob(parameterIndex, reader, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        try {
            getPreparedStatement().setSQLXML(parameterIndex, xmlObject);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        try {
            // Per JDBC, scaleOrLength is the scale for DECIMAL and NUMERIC targets, or the length
            // for stream and reader values.
            getPreparedStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            getPreparedStatement().setAsciiStream(parameterIndex, x, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            getPreparedStatement().setBinaryStream(parameterIndex, x, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            getPreparedStatement().setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            // In the overloads without a length, the data is read until end of stream, per JDBC;
            // the reading is done by the physical statement.
            getPreparedStatement().setAsciiStream(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            getPreparedStatement().setBinaryStream(parameterIndex, x);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            getPreparedStatement().setCharacterStream(parameterIndex, reader);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            getPreparedStatement().setNCharacterStream(parameterIndex, value);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            getPreparedStatement().setClob(parameterIndex, reader);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        try {
            getPreparedStatement().setBlob(parameterIndex, inputStream);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            getPreparedStatement().setNClob(parameterIndex, reader);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        try {
            // Plain-Statement forms that take SQL text are forwarded too; JDBC requires a prepared
            // statement to refuse them, and that SQLException goes through handleException like
            // any other.
            return getPreparedStatement().executeQuery(sql);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        try {
            return getPreparedStatement().executeUpdate(sql);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        try {
            // Limits are stored on the physical statement, so a value set through this handle is
            // the one the physical statement applies.
            return getPreparedStatement().getMaxFieldSize();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            getPreparedStatement().setMaxFieldSize(max);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        try {
            return getPreparedStatement().getMaxRows();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            getPreparedStatement().setMaxRows(max);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            getPreparedStatement().setEscapeProcessing(enable);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        try {
            return getPreparedStatement().getQueryTimeout();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            // Per JDBC the value is in seconds and zero means no limit; negative values are
            // checked by the physical statement.
            getPreparedStatement().setQueryTimeout(seconds);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void cancel() throws SQLException {
        try {
            // Cancel does not check the closed flag; a failure is still reported unless the handle
            // is already closed.
            getPreparedStatement().cancel();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            // The warnings belong to the physical statement, and the chain returned is that
            // statement's own.
            return getPreparedStatement().getWarnings();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            getPreparedStatement().clearWarnings();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            getPreparedStatement().setCursorName(name);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        try {
            return getPreparedStatement().execute(sql);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        try {
            // As with executeQuery, the physical result set is returned unwrapped.
            return getPreparedStatement().getResultSet();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getUpdateCount() throws SQLException {
        try {
            // Per JDBC, -1 means there are no more results or the current result is a result set.
            return getPreparedStatement().getUpdateCount();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        try {
            return getPreparedStatement().getMoreResults();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            // direction is one of the ResultSet FETCH_ constants.
            getPreparedStatement().setFetchDirection(direction);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        try {
            return getPreparedStatement().getFetchDirection();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            // The fetch size is a hint in rows; per JDBC, zero lets the physical statement choose.
            getPreparedStatement().setFetchSize(rows);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        try {
            return getPreparedStatement().getFetchSize();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        try {
            return getPreparedStatement().getResultSetConcurrency();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getResultSetType() throws SQLException {
        try {
            return getPreparedStatement().getResultSetType();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        try {
            getPreparedStatement().addBatch(sql);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
            // This drops the entries that addBatch queued on the physical statement.
            getPreparedStatement().clearBatch();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        try {
            // BatchUpdateException is an SQLException, so it is caught and reported here; because
            // handleException returns the same object, it is rethrown with its update counts
            // intact.
            return getPreparedStatement().executeBatch();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            // The physical statement fails once closed; the handle, not the physical connection,
            // is what the application gets.
            getPreparedStatement().getConnection();
            return m_connectionHandle;
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        try {
            // current is one of the Statement constants that say what to do with result sets that
            // are still open.
            return getPreparedStatement().getMoreResults(current);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            return getPreparedStatement().getGeneratedKeys();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return getPreparedStatement().executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return getPreparedStatement().executeUpdate(sql, columnIndexes);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return getPreparedStatement().executeUpdate(sql, columnNames);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return getPreparedStatement().execute(sql, autoGeneratedKeys);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return getPreparedStatement().execute(sql, columnIndexes);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return getPreparedStatement().execute(sql, columnNames);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        try {
            return getPreparedStatement().getResultSetHoldability();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        try {
            // The answer comes from the physical statement; m_isClosed is not consulted.
            return getPreparedStatement().isClosed();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        try {
            // Poolability is a hint stored on the physical statement.
            getPreparedStatement().setPoolable(poolable);
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        try {
            return getPreparedStatement().isPoolable();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            // If the physical statement later closes itself under this setting, that close does
            // not pass through close() here, so no statementClosed event fires and m_isClosed
            // stays false.
            getPreparedStatement().closeOnCompletion();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return getPreparedStatement().isCloseOnCompletion();
        } catch (SQLException e) {
            throw handleException(e);
        }
    }
}
