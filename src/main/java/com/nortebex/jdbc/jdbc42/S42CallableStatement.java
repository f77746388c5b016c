/*
 * Adapts a prepared call to the JDBC callable-statement interface for a server that returns
 * results rather than OUT values. Every getter by index goes through row(), which on first use
 * fetches the statement's current result set, moves it to its first row and caches it in m_row, so
 * all later getters read that same row. Each method taking a parameter name throws the shared
 * unsupported exception, and registerOutParameter by index only checks that the statement is open.
 * wasNull reports on the cached row, and result metadata comes from the column descriptions of the
 * DSI statement rather than from the row.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SCallableStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.utilities.JDBCVersion;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A callable statement. The server has no OUT parameters and no parameter names, so IN
 * parameters are set by index (through the prepared statement), the getters by index read the
 * first row of the call's result, and the by-name methods are not supported.
 */
public class S42CallableStatement extends SCallableStatement {
    /**
     * Fixes the version at JDBC42; the protected constructor lets a subclass pass another version
     * to the same setup.
     */
    public S42CallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        this(sql, statement, connection, resultSetType, JDBCVersion.JDBC42);
    }

    /**
     * Passes every argument, including the version, unchanged to the shared callable-statement
     * setup.
     */
    protected S42CallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType, JDBCVersion version) throws SQLException {
        super(sql, statement, connection, resultSetType, version);
    }

    /** The row the getters read, or null before the first getter. */
    private ResultSet m_row;

    /**
     * The call's result set on its first row. The getters by index read its columns; the OUT
     * types that registerOutParameter gives are not needed for that.
     */
    private ResultSet row() throws SQLException {
        // The open check runs first, so a closed statement fails here even if a row is still
        // cached.
        checkIfOpen();
        // A cached set that has since been closed is dropped and the current result is fetched
        // again, so getters never read from a closed set.
        if (null == m_row || m_row.isClosed()) {
            m_row = getResultSet();
            // next() is the single advance onto the first row. When there is no result or it is
            // empty, m_row is reset so the following getter tries again instead of keeping a set
            // with no current row, and the caller gets SQLState 24000.
            if (null == m_row || !m_row.next()) {
                m_row = null;
                throw new SQLException("The call returned no row.", "24000");
            }
        }
        // The same cached set is returned to every later getter for as long as it stays open.
        return m_row;
    }

    /**
     * Returns rather than throws, so each by-name method raises a new exception with its own stack
     * trace while all share one message.
     */
    private static SQLFeatureNotSupportedException notSupported() {
        return new SQLFeatureNotSupportedException("OUT parameters and parameter names are not supported.");
    }

    /** The result columns the server described when preparing; null when there are none. */
    public ResultSetMetaData getMetaData() throws SQLException {
        // Works before execution, because it asks the DSI statement for the columns described at
        // prepare time, not the result row.
        checkIfOpen();
        // A null list means no result columns were described; getMetaData then returns null, which
        // JDBC permits.
        List<ColumnDescription> columns = getStatement().getResultColumns();
        if (null == columns) {
            return null;
        }
        // Any failure while building the metadata, checked or not, reaches the caller as an
        // SQLException through toSQLException.
        try {
            return new S42ResultSetMetaData(columns, getLogger(), getWarningListener());
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    /**
     * None of the by-name methods checks whether the statement is open, so on a closed statement
     * they still report the feature as unsupported.
     */
    public Array getArray(String parameterName) throws SQLException {
        throw notSupported();
    }

    public Array getArray(int parameterIndex) throws SQLException {
        // The parameter index is used as the column index of the cached row: for a result row (42,
        // 'x'), getInt(1) gives 42 and getString(2) gives 'x'. The first getter triggers the fetch
        // in row(); later ones reuse it.
        return row().getArray(parameterIndex);
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        throw notSupported();
    }

    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        // Forwards to the result set's own deprecated scale variant, so any rounding to the scale
        // is done there.
        return row().getBigDecimal(parameterIndex, scale);
    }

    /**
     * The value keeps the column's own scale; this class applies no rounding.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return row().getBigDecimal(parameterIndex);
    }

    public Blob getBlob(String parameterName) throws SQLException {
        throw notSupported();
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        return row().getBlob(parameterIndex);
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        throw notSupported();
    }

    /**
     * A primitive getter returns whatever the result set gives for SQL NULL; call wasNull
     * afterwards to tell that apart from a real value.
     */
    public boolean getBoolean(int parameterIndex) throws SQLException {
        return row().getBoolean(parameterIndex);
    }

    public byte getByte(String parameterName) throws SQLException {
        throw notSupported();
    }

    /**
     * Narrowing happens in the result set: how a column value that does not fit a byte is handled
     * is decided by its getByte.
     */
    public byte getByte(int parameterIndex) throws SQLException {
        return row().getByte(parameterIndex);
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        throw notSupported();
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        return row().getBytes(parameterIndex);
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        throw notSupported();
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        return row().getCharacterStream(parameterIndex);
    }

    public Clob getClob(String parameterName) throws SQLException {
        throw notSupported();
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        return row().getClob(parameterIndex);
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public Date getDate(String parameterName) throws SQLException {
        throw notSupported();
    }

    /**
     * The calendar goes to the result set unchanged, so time zone conversion is done there.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        return row().getDate(parameterIndex, cal);
    }

    public Date getDate(int parameterIndex) throws SQLException {
        return row().getDate(parameterIndex);
    }

    public double getDouble(String parameterName) throws SQLException {
        throw notSupported();
    }

    public double getDouble(int parameterIndex) throws SQLException {
        return row().getDouble(parameterIndex);
    }

    public float getFloat(String parameterName) throws SQLException {
        throw notSupported();
    }

    public float getFloat(int parameterIndex) throws SQLException {
        return row().getFloat(parameterIndex);
    }

    public int getInt(String parameterName) throws SQLException {
        throw notSupported();
    }

    public int getInt(int parameterIndex) throws SQLException {
        return row().getInt(parameterIndex);
    }

    public long getLong(String parameterName) throws SQLException {
        throw notSupported();
    }

    public long getLong(int parameterIndex) throws SQLException {
        return row().getLong(parameterIndex);
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw notSupported();
    }

    /**
     * The index is not checked here, so an out-of-range index fails inside the result set, after
     * row() has already fetched the row.
     */
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return row().getNCharacterStream(parameterIndex);
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw notSupported();
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        return row().getNClob(parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException {
        throw notSupported();
    }

    public String getNString(int parameterIndex) throws SQLException {
        return row().getNString(parameterIndex);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw notSupported();
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        throw notSupported();
    }

    /**
     * Every by-name getObject overload throws before any row is fetched, so it leaves m_row
     * untouched.
     */
    public Object getObject(String parameterName) throws SQLException {
        throw notSupported();
    }

    /**
     * The target class, like the type map below, is passed through; the cached row does all
     * conversion.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return row().getObject(parameterIndex, type);
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        return row().getObject(parameterIndex, map);
    }

    /**
     * With no type given, the Java class of the value is chosen by the result set from the column
     * type.
     */
    public Object getObject(int parameterIndex) throws SQLException {
        return row().getObject(parameterIndex);
    }

    public Ref getRef(String parameterName) throws SQLException {
        throw notSupported();
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        return row().getRef(parameterIndex);
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw notSupported();
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        return row().getRowId(parameterIndex);
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw notSupported();
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        return row().getSQLXML(parameterIndex);
    }

    public short getShort(String parameterName) throws SQLException {
        throw notSupported();
    }

    /**
     * getShort and the other numeric getters share one path: row(), then the matching result-set
     * getter with the same index.
     */
    public short getShort(int parameterIndex) throws SQLException {
        return row().getShort(parameterIndex);
    }

    public String getString(String parameterName) throws SQLException {
        throw notSupported();
    }

    public String getString(int parameterIndex) throws SQLException {
        return row().getString(parameterIndex);
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public Time getTime(String parameterName) throws SQLException {
        throw notSupported();
    }

    /**
     * As with dates, the calendar only guides the result set's own conversion of the column value.
     */
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return row().getTime(parameterIndex, cal);
    }

    public Time getTime(int parameterIndex) throws SQLException {
        return row().getTime(parameterIndex);
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        throw notSupported();
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return row().getTimestamp(parameterIndex, cal);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return row().getTimestamp(parameterIndex);
    }

    public URL getURL(String parameterName) throws SQLException {
        throw notSupported();
    }

    public URL getURL(int parameterIndex) throws SQLException {
        return row().getURL(parameterIndex);
    }

    /**
     * Registering by name fails like every other by-name method, even though registering by index
     * is accepted.
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        throw notSupported();
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        throw notSupported();
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        throw notSupported();
    }

    /**
     * Nothing is recorded, and sqlType, scale and typeName are not checked; getters later return
     * the column value as the result set converts it, whatever type was registered. Only a closed
     * statement makes this fail.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        checkIfOpen();
    }

    /**
     * Same as the other index variants: only the open check runs, and the scale is ignored.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        checkIfOpen();
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        checkIfOpen();
    }

    /**
     * Setters by name all throw; values for the call are bound by index through the inherited
     * prepared-statement setters.
     */
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw notSupported();
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw notSupported();
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw notSupported();
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw notSupported();
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw notSupported();
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw notSupported();
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw notSupported();
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        throw notSupported();
    }

    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw notSupported();
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw notSupported();
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw notSupported();
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        throw notSupported();
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw notSupported();
    }

    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
        throw notSupported();
    }

    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw notSupported();
    }

    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        throw notSupported();
    }

    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        throw notSupported();
    }

    public void setClob(String parameterName, Reader x) throws SQLException {
        throw notSupported();
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw notSupported();
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        throw notSupported();
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        throw notSupported();
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        throw notSupported();
    }

    public void setInt(String parameterName, int x) throws SQLException {
        throw notSupported();
    }

    public void setLong(String parameterName, long x) throws SQLException {
        throw notSupported();
    }

    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        throw notSupported();
    }

    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        throw notSupported();
    }

    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        throw notSupported();
    }

    public void setNClob(String parameterName, Reader x) throws SQLException {
        throw notSupported();
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw notSupported();
    }

    public void setNString(String parameterName, String x) throws SQLException {
        throw notSupported();
    }

    /**
     * setNull by name is refused too, so a NULL argument has to be bound by index.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw notSupported();
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw notSupported();
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw notSupported();
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw notSupported();
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        throw notSupported();
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw notSupported();
    }

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw notSupported();
    }

    public void setShort(String parameterName, short x) throws SQLException {
        throw notSupported();
    }

    public void setString(String parameterName, String x) throws SQLException {
        throw notSupported();
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        throw notSupported();
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw notSupported();
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw notSupported();
    }

    public void setURL(String parameterName, URL x) throws SQLException {
        throw notSupported();
    }

    /**
     * Before any getter has fetched a row, and after row() has failed and reset m_row, this gives
     * false; otherwise it reports on the last column read from the cached row.
     */
    public boolean wasNull() throws SQLException {
        checkIfOpen();
        return null != m_row && m_row.wasNull();
    }
}
