package com.nortebex.jdbc.jdbc42;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.ConversionFailed;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.jdbc.common.utilities.NameToIndexMap;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.jdbc.interfaces.IndexedJDBCDataSource;
import com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter;
import com.nortebex.jdbc.jdbc42.utilities.ResultSetUtilities;
import com.nortebex.streams.TruncatedInputStream;
import com.nortebex.streams.TruncatedReader;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.Warning;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A forward-only, read-only result set over a DSI result set. Values come from
 * IResultSet.getData and are converted between the value classes DataWrapper holds. Character and
 * binary values (strings, bytes and streams) are cut to the statement's max field size.
 */
public class S42ForwardResultSet implements ResultSet, IndexedJDBCDataSource {
    /** The java.time getters of getObject(int, Class), by target class. */
    private static final Map<Class<?>, Getter<?>> s_getters = new HashMap<>();

    static {
        ResultSetUtilities.getGetters(s_getters);
    }

    protected ILogger m_logger;

    /** Collects the warnings of this result set into its SQLWarning chain. */
    protected IWarningListener m_warningListener = this::addWarning;

    /** Built on the first getMetaData call. */
    protected ResultSetMetaData m_resultMetaData;

    /** The columns of the DSI result set, read when first needed. */
    protected List<ColumnDescription> m_resultSetColumns;

    /** The statement that made this result set; null for a result set of a metadata call. */
    private final SStatement m_statement;

    /** The DSI connection, used for arrays when there is no statement. */
    private final IConnection m_connection;

    private final IResultSet m_resultSet;
    private final DataWrapper m_data = new DataWrapper();
    private NameToIndexMap m_columnNameMap;
    private SQLWarning m_warnings;

    /** 1-based number of the current row; 0 before the first. */
    private int m_row;
    private boolean m_afterLast;
    private boolean m_wasNull;
    private boolean m_closed;
    private int m_fetchSize;

    public S42ForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException {
        this(statement, null, resultSet, logger);
    }

    public S42ForwardResultSet(IConnection connection, IResultSet resultSet, ILogger logger) throws SQLException {
        this(null, connection, resultSet, logger);
    }

    private S42ForwardResultSet(SStatement statement, IConnection connection, IResultSet resultSet, ILogger logger) {
        m_statement = statement;
        m_connection = connection;
        m_resultSet = resultSet;
        m_logger = logger;
    }

    /** Builds the case-insensitive map findColumn uses. */
    protected void initializeColumnNameMap() throws SQLException {
        initializeColumnsIfNeeded();
        m_columnNameMap = new NameToIndexMap(m_resultSetColumns, (NameToIndexMap.NameGetter<ColumnDescription>) ColumnDescription::getName);
    }

    protected void initializeColumnsIfNeeded() throws SQLException {
        if (null == m_resultSetColumns) {
            m_resultSetColumns = m_resultSet.getColumns();
        }
    }

    public boolean next() throws SQLException {
        checkIfOpen();
        if (m_afterLast) {
            return false;
        }
        try {
            m_afterLast = !m_resultSet.moveToNextRow();
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        m_row = m_afterLast ? m_row : m_row + 1;
        return !m_afterLast;
    }

    public void close() throws SQLException {
        if (m_closed) {
            return;
        }
        m_closed = true;
        try {
            m_resultSet.close();
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        if (null != m_statement) {
            m_statement.resultSetClosed(this);
        }
    }

    public boolean isClosed() throws SQLException {
        return m_closed;
    }

    public boolean wasNull() throws SQLException {
        return m_wasNull;
    }

    public int findColumn(String columnLabel) throws SQLException {
        checkIfOpen();
        if (null == m_columnNameMap) {
            initializeColumnNameMap();
        }
        int index = m_columnNameMap.getIndex(columnLabel);
        if (0 == index) {
            throw error("42S22", "Column not found: " + columnLabel);
        }
        return index;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkIfOpen();
        initializeColumnsIfNeeded();
        if (null == m_resultMetaData) {
            m_resultMetaData = new S42ResultSetMetaData(m_resultSetColumns, m_logger, m_warningListener);
        }
        return m_resultMetaData;
    }

    /** The statement that made this result set, or null for a result set of a metadata call. */
    public Statement getStatement() throws SQLException {
        checkIfOpen();
        return m_statement;
    }

    public IWarningListener getWarningListener() {
        return m_warningListener;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkIfOpen();
        return m_warnings;
    }

    public void clearWarnings() throws SQLException {
        checkIfOpen();
        m_warnings = null;
    }

    // Getters by column index.

    public String getString(int columnIndex) throws SQLException {
        return (String) convert(truncate(getValue(columnIndex)), String.class);
    }

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        return Boolean.TRUE.equals(convert(getValue(columnIndex), Boolean.class));
    }

    public byte getByte(int columnIndex) throws SQLException {
        Object value = convert(getValue(columnIndex), Byte.class);
        return null == value ? 0 : (Byte) value;
    }

    public short getShort(int columnIndex) throws SQLException {
        Object value = convert(getValue(columnIndex), Short.class);
        return null == value ? 0 : (Short) value;
    }

    public int getInt(int columnIndex) throws SQLException {
        Object value = convert(getValue(columnIndex), Integer.class);
        return null == value ? 0 : (Integer) value;
    }

    public long getLong(int columnIndex) throws SQLException {
        Object value = convert(getValue(columnIndex), Long.class);
        return null == value ? 0 : (Long) value;
    }

    public float getFloat(int columnIndex) throws SQLException {
        Object value = convert(getValue(columnIndex), Float.class);
        return null == value ? 0 : (Float) value;
    }

    public double getDouble(int columnIndex) throws SQLException {
        Object value = convert(getValue(columnIndex), Double.class);
        return null == value ? 0 : (Double) value;
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return (BigDecimal) convert(getValue(columnIndex), BigDecimal.class);
    }

    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        return null == value ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        return (byte[]) convert(truncate(getValue(columnIndex)), byte[].class);
    }

    public Date getDate(int columnIndex) throws SQLException {
        return (Date) convert(getValue(columnIndex), Date.class);
    }

    public Time getTime(int columnIndex) throws SQLException {
        return (Time) convert(getValue(columnIndex), Time.class);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return (Timestamp) convert(getValue(columnIndex), Timestamp.class);
    }

    /** The date read as midnight in the calendar's time zone. */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Date value = getDate(columnIndex);
        return null == value || null == cal ? value : new Date(inZone(value.toLocalDate().atStartOfDay(), cal));
    }

    /** A time without a zone read as wall-clock time in the calendar's time zone. */
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Time value = getTime(columnIndex);
        return null == value || null == cal || value.getClass() != Time.class ? value : new Time(inZone(new Timestamp(value.getTime()).toLocalDateTime(), cal));
    }

    /** A timestamp without a zone read as wall-clock time in the calendar's time zone. */
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Timestamp value = getTimestamp(columnIndex);
        if (null == value || null == cal || value.getClass() != Timestamp.class) {
            return value;
        }
        Timestamp result = new Timestamp(inZone(value.toLocalDateTime(), cal));
        result.setNanos(value.getNanos());
        return result;
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        String text = (String) convert(value, String.class);
        return null == text ? null : truncate(value, new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        byte[] bytes = (byte[]) convert(value, byte[].class);
        return null == bytes ? null : truncate(value, new ByteArrayInputStream(bytes));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        String text = (String) convert(value, String.class);
        int max = maxFieldSize(value);
        return null == text ? null : max > 0 ? new TruncatedReader(new StringReader(text), max) : new StringReader(text);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw notSupported();
    }

    /** The held value; an ARRAY becomes a java.sql.Array, a ROW stays the Struct it is. */
    public Object getObject(int columnIndex) throws SQLException {
        Object value = truncate(getValue(columnIndex));
        return value instanceof IArray ? newArray((IArray) value) : value;
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        return getObject(columnIndex);
    }

    @SuppressWarnings("unchecked")
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        Getter<T> getter = (Getter<T>) s_getters.get(type);
        return null != getter ? getter.get(this, columnIndex, type) : type.cast(convert(getObject(columnIndex), type));
    }

    public Array getArray(int columnIndex) throws SQLException {
        return (Array) convert(getObject(columnIndex), Array.class);
    }

    public Ref getRef(int columnIndex) throws SQLException {
        throw notSupported();
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        throw notSupported();
    }

    public Clob getClob(int columnIndex) throws SQLException {
        throw notSupported();
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw notSupported();
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw notSupported();
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw notSupported();
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw notSupported();
    }

    // Getters by column label.

    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
    public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
    public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
    public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
    public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
    public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
    public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
    public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }

    // Cursor position and properties: forward-only, read-only.

    public int getRow() throws SQLException {
        checkIfOpen();
        return m_afterLast ? 0 : m_row;
    }

    public boolean isFirst() throws SQLException {
        checkIfOpen();
        return 1 == m_row && !m_afterLast;
    }

    public boolean isAfterLast() throws SQLException {
        checkIfOpen();
        return m_afterLast && 0 < m_row;
    }

    /** Optional for a forward-only result set: knowing it needs a look ahead. */
    public boolean isBeforeFirst() throws SQLException {
        throw notSupported();
    }

    /** Optional for a forward-only result set: knowing it needs a look ahead. */
    public boolean isLast() throws SQLException {
        throw notSupported();
    }

    public int getType() throws SQLException {
        checkIfOpen();
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        checkIfOpen();
        return CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        checkIfOpen();
        return CLOSE_CURSORS_AT_COMMIT;
    }

    public int getFetchDirection() throws SQLException {
        checkIfOpen();
        return FETCH_FORWARD;
    }

    public void setFetchDirection(int direction) throws SQLException {
        checkIfOpen();
        if (FETCH_FORWARD != direction) {
            throw notSupported();
        }
    }

    /** Kept as a hint only; the engine decides how many rows it fetches. */
    public int getFetchSize() throws SQLException {
        checkIfOpen();
        return m_fetchSize;
    }

    public void setFetchSize(int rows) throws SQLException {
        checkIfOpen();
        if (rows < 0) {
            throw error("HY024", "Invalid fetch size: " + rows);
        }
        m_fetchSize = rows;
    }

    public String getCursorName() throws SQLException {
        throw notSupported();
    }

    public boolean absolute(int row) throws SQLException { throw notSupported(); }
    public boolean relative(int rows) throws SQLException { throw notSupported(); }
    public boolean previous() throws SQLException { throw notSupported(); }
    public boolean first() throws SQLException { throw notSupported(); }
    public boolean last() throws SQLException { throw notSupported(); }
    public void beforeFirst() throws SQLException { throw notSupported(); }
    public void afterLast() throws SQLException { throw notSupported(); }

    // Updates: the result set is read-only.

    public void cancelRowUpdates() throws SQLException { throw notSupported(); }
    public void deleteRow() throws SQLException { throw notSupported(); }
    public void insertRow() throws SQLException { throw notSupported(); }
    public void moveToCurrentRow() throws SQLException { throw notSupported(); }
    public void moveToInsertRow() throws SQLException { throw notSupported(); }
    public void refreshRow() throws SQLException { throw notSupported(); }
    public boolean rowDeleted() throws SQLException { throw notSupported(); }
    public boolean rowInserted() throws SQLException { throw notSupported(); }
    public boolean rowUpdated() throws SQLException { throw notSupported(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw notSupported(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw notSupported(); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw notSupported(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw notSupported(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw notSupported(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw notSupported(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw notSupported(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notSupported(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw notSupported(); }
    public void updateClob(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw notSupported(); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw notSupported(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw notSupported(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw notSupported(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw notSupported(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw notSupported(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw notSupported(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw notSupported(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw notSupported(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw notSupported(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw notSupported(); }
    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw notSupported(); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNString(String columnLabel, String x) throws SQLException { throw notSupported(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw notSupported(); }
    public void updateNull(String columnLabel) throws SQLException { throw notSupported(); }
    public void updateNull(int columnIndex) throws SQLException { throw notSupported(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw notSupported(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw notSupported(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw notSupported(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw notSupported(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw notSupported(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw notSupported(); }
    public void updateRow() throws SQLException { throw notSupported(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw notSupported(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw notSupported(); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw notSupported(); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw notSupported(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw notSupported(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw notSupported(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw notSupported(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw notSupported(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw notSupported(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw notSupported(); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    private void checkIfOpen() throws SQLException {
        if (m_closed) {
            throw error("HY010", "The result set is closed");
        }
    }

    /** Reads a column of the current row; sets wasNull. */
    private Object getValue(int columnIndex) throws SQLException {
        checkIfOpen();
        if (0 == m_row || m_afterLast) {
            throw error("24000", "The result set has no current row");
        }
        initializeColumnsIfNeeded();
        if (columnIndex < 1 || columnIndex > m_resultSetColumns.size()) {
            throw error("07009", "Column index out of range: " + columnIndex);
        }
        try {
            m_resultSet.getData(columnIndex - 1, 0, -1, m_data);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        m_wasNull = m_data.isNull();
        return m_data.getObject();
    }

    /**
     * Converts a held value (or null) to the class asked for. Integers are cut toward zero and
     * must fit; strings are parsed; times keep their milliseconds.
     */
    private Object convert(Object value, Class<?> type) throws SQLException {
        try {
            if (null == value || type.isInstance(value)) {
                return value;
            } else if (String.class == type) {
                return value instanceof byte[] ? toHex((byte[]) value) : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
                        : value instanceof Time ? DateTimeFormatter.ISO_LOCAL_TIME.format(new Timestamp(((Time) value).getTime()).toLocalDateTime()) : value.toString();
            } else if (Boolean.class == type) {
                return value instanceof String ? parseBoolean((String) value) : 0 != toBigDecimal(value).signum();
            } else if (Long.class == type) {
                return toBigDecimal(value).setScale(0, RoundingMode.DOWN).longValueExact();
            } else if (Integer.class == type) {
                return toBigDecimal(value).setScale(0, RoundingMode.DOWN).intValueExact();
            } else if (Short.class == type) {
                return toBigDecimal(value).setScale(0, RoundingMode.DOWN).shortValueExact();
            } else if (Byte.class == type) {
                return toBigDecimal(value).setScale(0, RoundingMode.DOWN).byteValueExact();
            } else if (Double.class == type) {
                return value instanceof String ? Double.parseDouble(((String) value).trim()) : toBigDecimal(value).doubleValue();
            } else if (Float.class == type) {
                return ((Double) convert(value, Double.class)).floatValue();
            } else if (BigDecimal.class == type) {
                return toBigDecimal(value);
            } else if (byte[].class == type && value instanceof String) {
                return ((String) value).getBytes(StandardCharsets.UTF_8);
            } else if (Date.class == type && (value instanceof Timestamp || value instanceof String)) {
                return value instanceof Timestamp ? Date.valueOf(((Timestamp) value).toLocalDateTime().toLocalDate()) : Date.valueOf(((String) value).trim());
            } else if (Time.class == type && (value instanceof Timestamp || value instanceof String)) {
                LocalTime time = value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime().toLocalTime() : LocalTime.parse(((String) value).trim());
                return new Time(Time.valueOf(time).getTime() + time.getNano() / 1000000);
            } else if (Timestamp.class == type && (value instanceof java.util.Date || value instanceof String)) {
                return value instanceof String ? Timestamp.valueOf(((String) value).trim()) : new Timestamp(((java.util.Date) value).getTime());
            }
        } catch (RuntimeException e) {
            throw conversionError(value, type, e);
        }
        throw conversionError(value, type, null);
    }

    private SQLException conversionError(Object value, Class<?> type, Exception cause) {
        ConversionFailed failure = new ConversionFailed("Cannot convert a " + value.getClass().getName() + " value to " + type.getName(), cause);
        return ExceptionConverter.getInstance().createConversionException(failure, type.getName(), m_warningListener);
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static boolean parseBoolean(String value) {
        switch (value.trim().toLowerCase()) {
            case "1": case "t": case "true": case "y": case "yes":
                return true;
            case "0": case "f": case "false": case "n": case "no":
                return false;
            default:
                throw new IllegalArgumentException("Not a boolean: " + value);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /** Milliseconds of a wall-clock date and time in the calendar's time zone. */
    private static long inZone(LocalDateTime local, Calendar cal) {
        return local.atZone(cal.getTimeZone().toZoneId()).toInstant().toEpochMilli();
    }

    /** The statement's max field size for a character or binary value, else 0 (no limit). */
    private int maxFieldSize(Object value) throws SQLException {
        return null != m_statement && (value instanceof String || value instanceof byte[]) ? m_statement.getMaxFieldSize() : 0;
    }

    /** Cuts a character or binary value to the max field size. */
    private Object truncate(Object value) throws SQLException {
        int max = maxFieldSize(value);
        if (max > 0 && value instanceof String && ((String) value).length() > max) {
            return ((String) value).substring(0, max);
        }
        return max > 0 && value instanceof byte[] && ((byte[]) value).length > max ? Arrays.copyOf((byte[]) value, max) : value;
    }

    private InputStream truncate(Object value, InputStream stream) throws SQLException {
        int max = maxFieldSize(value);
        return max > 0 ? new TruncatedInputStream(stream, max) : stream;
    }

    private Array newArray(IArray array) throws SQLException {
        if (null == m_statement) {
            return new S42Array(array, m_connection, m_logger, m_warningListener);
        }
        SConnection connection = m_statement.getJDBCConnection();
        return connection.getObjectFactory().newArray(array, connection, m_warningListener, m_logger);
    }

    private void addWarning(Warning warning) {
        SQLWarning sqlWarning = ExceptionConverter.getInstance().toSQLWarning(warning);
        if (null == m_warnings) {
            m_warnings = sqlWarning;
        } else {
            m_warnings.setNextWarning(sqlWarning);
        }
    }

    private static SQLException error(String sqlState, String message) {
        return ExceptionConverter.getInstance().toSQLException(sqlState, message, 0, ExceptionType.DEFAULT);
    }

    private static SQLFeatureNotSupportedException notSupported() {
        return new SQLFeatureNotSupportedException("Not supported by a forward-only, read-only result set");
    }
}
