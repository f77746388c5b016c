/*
 * Turns the JDBC parameter setters into DataWrapper values for a statement that the constructor
 * prepares on the server, then sends them through the inherited DSI execute methods. Every setter
 * ends in setParameter, which checks the index and stores one new wrapper per slot.
 * getParameterSet checks that every slot is filled and copies the array, so later setter calls do
 * not reach a set already executed or batched. addBatch either streams a row through the DSI
 * statement or keeps the set in m_batch, and executeLargeBatch sends the kept sets in one runDSI
 * call and turns the per-set results into counts or a BatchUpdateException.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.jdbc.interfaces.IJDBCPreparedStatement;
import com.nortebex.utilities.JDBCVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A statement prepared on the server when it is made. Each parameter is kept as a DataWrapper
 * holding the Java class DataWrapper names for its type; execution sends one set, a batch sends
 * all its sets in one DSI call.
 */
public abstract class SPreparedStatement extends SStatement implements PreparedStatement, IJDBCPreparedStatement {
    /**
     * Passed again to every DSI execute, addBatch and runDSI call, since the Statement methods
     * that take SQL are refused.
     */
    private final String m_sql;
    /**
     * Never null once the constructor ends; its size fixes how many parameter slots exist.
     */
    private final List<ColumnDescription> m_parameterColumns;
    /**
     * Slot i holds parameter i + 1; a null slot means unset, while SQL NULL is a wrapper whose
     * value is null.
     */
    private final DataWrapper[] m_parameters;
    /**
     * Copied sets added while rows are not streamed; executeLargeBatch always empties it, whether
     * the call succeeds or not.
     */
    private final List<DataWrapper[]> m_batch = new ArrayList<>();
    /** Rows of a streaming batch insert already sent to the server. */
    private int m_streamed;

    protected SPreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType, JDBCVersion version) throws SQLException {
        super(statement, connection, resultSetType, version);
        m_sql = sql;
        try {
            // Preparing happens here, so a bad statement fails when the object is created; any
            // exception becomes an SQLException through toSQLException.
            statement.prepare(sql);
        } catch (Exception e) {
            throw toSQLException(e);
        }
        List<ColumnDescription> columns = statement.getParameterColumns();
        // When the server gives no parameter descriptions, there are zero slots, and every setter
        // then fails the range check.
        m_parameterColumns = null == columns ? Collections.<ColumnDescription>emptyList() : columns;
        m_parameters = new DataWrapper[m_parameterColumns.size()];
    }

    /** The SQL this statement was prepared with. */
    protected String getSQL() {
        return m_sql;
    }

    /** Stores a parameter value of a DataWrapper type (null for SQL NULL). */
    protected void setParameter(int index, int type, Object value) throws SQLException {
        checkIfOpen();
        // Indexes are 1-based: with 3 parameters, index 0 or 4 throws SQLState 07009, and index 3
        // goes to slot 2.
        if (index < 1 || index > m_parameters.length) {
            throw new SQLException("Parameter index " + index + " is out of range 1.." + m_parameters.length + ".", "07009");
        }
        // A fresh wrapper per call means sets already copied into a batch keep their own wrappers.
        DataWrapper wrapper = new DataWrapper();
        try {
            wrapper.setData(type, value);
        } catch (Exception e) {
            throw toSQLException(e);
        }
        m_parameters[index - 1] = wrapper;
    }

    /** A copy of the current parameter set; throws when one is unset. */
    private DataWrapper[] getParameterSet() throws SQLException {
        checkIfOpen();
        // A slot filled by setNull counts as set, because it still holds a wrapper.
        for (int i = 0; i < m_parameters.length; i++) {
            if (null == m_parameters[i]) {
                throw new SQLException("No value given for parameter " + (i + 1) + ".", "07002");
            }
        }
        // The copy is shallow, but setters replace slots instead of changing wrappers, so the
        // returned set keeps the values it had when this ran.
        return m_parameters.clone();
    }

    /** The DataWrapper type for a java.sql.Types code. */
    private static int toDataType(int sqlType) {
        // Folds each JDBC code into the few types setParameter stores: SMALLINT gives BIGINT,
        // NCLOB gives LONGVARCHAR, TIMESTAMP_WITH_TIMEZONE gives TIMESTAMP. Codes not listed, such
        // as DATE, VARBINARY or NULL, pass through unchanged.
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                return Types.BIGINT;
            case Types.DECIMAL: case Types.NUMERIC:
                return Types.NUMERIC;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return Types.DOUBLE;
            case Types.BIT: case Types.BOOLEAN:
                return Types.BOOLEAN;
            case Types.NCHAR:
                return Types.CHAR;
            case Types.NVARCHAR:
                return Types.VARCHAR;
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return Types.LONGVARCHAR;
            case Types.BLOB:
                return Types.LONGVARBINARY;
            case Types.TIME_WITH_TIMEZONE:
                return Types.TIME;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Types.TIMESTAMP;
            default:
                return sqlType;
        }
    }

    /** A float as the double with the same decimal digits (1.1f gives 1.1). */
    private static Double toDouble(Number x) {
        // Float.toString gives the shortest decimal that names the float, so 1.1f becomes 1.1;
        // widening it with doubleValue would give 1.100000023841858.
        return x instanceof Float ? Double.valueOf(x.toString()) : Double.valueOf(x.doubleValue());
    }

    private static byte[] readBytes(InputStream in, long length) throws SQLException {
        try {
            // A negative length reads to the end of the stream; otherwise at most length bytes,
            // capped at Integer.MAX_VALUE. A shorter stream gives fewer bytes without error.
            return length < 0 ? in.readAllBytes() : in.readNBytes((int)Math.min(length, Integer.MAX_VALUE));
        } catch (IOException e) {
            throw new SQLException("Reading the parameter stream failed: " + e.getMessage(), "HY000", e);
        }
    }

    private static String readChars(Reader in, long length) throws SQLException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        try {
            int n;
            // Each read asks for no more than the chars still wanted, so a length of 10000 asks
            // for 8192 and then 1808. The loop ends at the length or when read returns -1; a
            // negative length reads until the end.
            while ((length < 0 || text.length() < length)
                    && (n = in.read(buffer, 0, length < 0 ? buffer.length : (int)Math.min(buffer.length, length - text.length()))) > 0) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new SQLException("Reading the parameter stream failed: " + e.getMessage(), "HY000", e);
        }
        return text.toString();
    }

    public boolean execute() throws SQLException {
        // A missing parameter throws 07002 before anything is sent.
        return executeDSI(m_sql, Collections.singletonList(getParameterSet()));
    }

    public ResultSet executeQuery() throws SQLException {
        return executeQueryDSI(m_sql, Collections.singletonList(getParameterSet()));
    }

    public int executeUpdate() throws SQLException {
        long count = executeLargeUpdate();
        // Counts above the int range are clamped, so 3000000000 rows give Integer.MAX_VALUE.
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)count;
    }

    public long executeLargeUpdate() throws SQLException {
        return executeUpdateDSI(m_sql, Collections.singletonList(getParameterSet()));
    }

    /** With streamingbatchinsert the row goes to the server at once. */
    public void addBatch() throws SQLException {
        // The set is checked and copied first, so an unset parameter fails before any row is
        // streamed.
        DataWrapper[] set = getParameterSet();
        try {
            // A true result means the DSI statement took the row itself; it is only counted, not
            // kept in m_batch.
            if (getStatement().addBatch(m_sql, set)) {
                m_streamed++;
                return;
            }
        } catch (Exception e) {
            throw toSQLException(e);
        }
        m_batch.add(set);
    }

    /** Not allowed while a streaming batch insert has rows on the server. */
    public void clearBatch() throws SQLException {
        checkIfOpen();
        // Rows already on the server cannot be taken back, so clearing is refused with HY010 until
        // executeLargeBatch resets the count.
        if (m_streamed > 0) {
            throw new SQLException("clearBatch is not allowed while a streaming batch insert is in progress.", "HY010");
        }
        m_batch.clear();
    }

    /** Sends all sets (or ends a streaming batch) in one DSI call; a failed set ends the batch with BatchUpdateException. */
    public long[] executeLargeBatch() throws SQLException {
        checkIfOpen();
        if (m_batch.isEmpty() && m_streamed == 0) {
            // With nothing kept and nothing streamed, no DSI call is made.
            return new long[0];
        }
        List<Object> results;
        try {
            // A copy is passed because the finally block clears m_batch.
            results = runDSI(m_sql, new ArrayList<>(m_batch));
        } catch (SQLException e) {
            // When the whole call fails, no set has a count, so the exception carries an empty
            // array but keeps the SQLState and error code.
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), new long[0], e);
        } finally {
            // Runs on success and failure alike, so a failed batch is not sent again by the next
            // executeLargeBatch.
            m_batch.clear();
            m_streamed = 0;
        }
        // Each result is a Long update count, an Exception for a failed set, or anything else,
        // which is treated as a result set.
        long[] counts = new long[results.size()];
        for (int i = 0; i < counts.length; i++) {
            Object result = results.get(i);
            if (result instanceof Long) {
                counts[i] = (Long)result;
                continue;
            }
            // At the first result that is not a count, results from i onward are closed and the
            // counts before i are thrown. For example, results 1L, 2L, an exception, 4L give
            // counts {1, 2} and close the last two.
            SQLException e = result instanceof Exception ? toSQLException((Exception)result) : new SQLException("A batch element returned a result set.", "HY000");
            for (int j = i; j < counts.length; j++) {
                closeDSIResult(results.get(j));
            }
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), Arrays.copyOf(counts, i), e);
        }
        return counts;
    }

    public void clearParameters() throws SQLException {
        checkIfOpen();
        // Sets already added to the batch are separate copies and stay as they are; execute fails
        // with 07002 until every slot is set again.
        Arrays.fill(m_parameters, null);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkIfOpen();
        // Built over the descriptions from prepare, so it reflects the server's view, not the
        // values set.
        return new SParameterMetaData(m_parameterColumns);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The type is folded first, so setNull(1, Types.INTEGER) stores a null BIGINT wrapper.
        setParameter(parameterIndex, toDataType(sqlType), null);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // typeName is not used.
        setNull(parameterIndex, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setParameter(parameterIndex, Types.BOOLEAN, Boolean.valueOf(x));
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        // byte, short and int are widened and sent as BIGINT.
        setLong(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        setLong(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        setLong(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        setParameter(parameterIndex, Types.BIGINT, Long.valueOf(x));
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        setParameter(parameterIndex, Types.DOUBLE, toDouble(Float.valueOf(x)));
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        setParameter(parameterIndex, Types.DOUBLE, Double.valueOf(x));
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        setParameter(parameterIndex, Types.NUMERIC, x);
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, Types.VARCHAR, x);
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        setString(parameterIndex, value);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        setParameter(parameterIndex, Types.VARBINARY, x);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        setParameter(parameterIndex, Types.DATE, x);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        setParameter(parameterIndex, Types.TIME, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setParameter(parameterIndex, Types.TIMESTAMP, x);
    }

    /** Sends the date the calendar's zone shows for x. */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        // A null value stores SQL NULL; a null calendar falls back to the JVM's default zone
        // through the plain setter.
        if (null == x || null == cal) {
            setDate(parameterIndex, x);
            return;
        }
        // Cloned so that setTime does not change the caller's calendar.
        Calendar c = (Calendar)cal.clone();
        c.setTime(x);
        // Year, month and day are read in the calendar's zone; MONTH counts from 0, hence the + 1.
        setDate(parameterIndex, Date.valueOf(LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));
    }

    /** Sends the time of day the calendar's zone shows for x. */
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        if (null == x || null == cal) {
            setTime(parameterIndex, x);
            return;
        }
        Calendar c = (Calendar)cal.clone();
        c.setTime(x);
        LocalTime time = LocalTime.of(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        // Time.valueOf drops milliseconds, so they are added back: 10:15:30.250 in the calendar's
        // zone gives a Time of 10:15:30 plus 250 ms.
        setTime(parameterIndex, new Time(Time.valueOf(time).getTime() + c.get(Calendar.MILLISECOND)));
    }

    /**
     * Sends the date and time the calendar's zone shows for x, with x's nanoseconds; with
     * addtztotimestampparameters, the calendar's offset too.
     */
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        if (null == x || null == cal) {
            setTimestamp(parameterIndex, x);
            return;
        }
        // With the connection's option on, a TimestampTz pairing x with the calendar is stored as
        // the TIMESTAMP value, without shifting any field.
        if (getStatement().getParentConnection().getAddTzToTimestampParameters()) {
            setTimestamp(parameterIndex, new TimestampTz(x, cal));
            return;
        }
        Calendar c = (Calendar)cal.clone();
        c.setTime(x);
        // The seconds come from the calendar, but the nanoseconds from x, so precision below a
        // millisecond is kept.
        setTimestamp(parameterIndex, Timestamp.valueOf(LocalDateTime.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), x.getNanos())));
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        if (null == x) {
            // Types.NULL passes through toDataType unchanged.
            setNull(parameterIndex, Types.NULL);
        } else if (x instanceof String) {
            setString(parameterIndex, (String)x);
        } else if (x instanceof BigDecimal) {
            setBigDecimal(parameterIndex, (BigDecimal)x);
        } else if (x instanceof BigInteger) {
            // A BigInteger becomes a NUMERIC with scale 0.
            setBigDecimal(parameterIndex, new BigDecimal((BigInteger)x));
        } else if (x instanceof Long || x instanceof Integer || x instanceof Short || x instanceof Byte) {
            setLong(parameterIndex, ((Number)x).longValue());
        } else if (x instanceof Double || x instanceof Float) {
            setParameter(parameterIndex, Types.DOUBLE, toDouble((Number)x));
        } else if (x instanceof Boolean) {
            setBoolean(parameterIndex, (Boolean)x);
        } else if (x instanceof byte[]) {
            setBytes(parameterIndex, (byte[])x);
        } else if (x instanceof Date) {
            // Date, Time and Timestamp extend java.util.Date, so they must be tested before the
            // general java.util.Date branch, which sends the millisecond value as a TIMESTAMP.
            setDate(parameterIndex, (Date)x);
        } else if (x instanceof Time) {
            setTime(parameterIndex, (Time)x);
        } else if (x instanceof Timestamp) {
            setTimestamp(parameterIndex, (Timestamp)x);
        } else if (x instanceof java.util.Date) {
            setTimestamp(parameterIndex, new Timestamp(((java.util.Date)x).getTime()));
        } else if (x instanceof LocalDate) {
            setDate(parameterIndex, Date.valueOf((LocalDate)x));
        } else if (x instanceof LocalTime) {
            LocalTime time = (LocalTime)x;
            // Nanoseconds are cut to milliseconds: 10:00:00.123456789 gives 10:00:00 plus 123 ms.
            setTime(parameterIndex, new Time(Time.valueOf(time.withNano(0)).getTime() + time.getNano() / 1000000));
        } else if (x instanceof LocalDateTime) {
            setTimestamp(parameterIndex, Timestamp.valueOf((LocalDateTime)x));
        } else if (x instanceof Character) {
            setString(parameterIndex, x.toString());
        } else if (x instanceof Blob) {
            setBlob(parameterIndex, (Blob)x);
        } else if (x instanceof Clob) {
            setClob(parameterIndex, (Clob)x);
        } else {
            // Classes not listed above throw SQLFeatureNotSupportedException instead of being sent
            // as text.
            throw new SQLFeatureNotSupportedException("Parameters of class " + x.getClass().getName() + " are not supported.");
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // -1 means no scale is applied for NUMERIC targets.
        setObject(parameterIndex, x, targetSqlType, -1);
    }

    /**
     * Converts x to the target type (integers cut toward zero and must fit; a date and time to its
     * date or time); scaleOrLength (when not negative) is the NUMERIC scale.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        if (null == x) {
            // A null value stores SQL NULL of the folded target type.
            setNull(parameterIndex, targetSqlType);
            return;
        }
        try {
            // Switching on the folded type sends TINYINT through BIGINT, NCHAR through CHAR and so
            // on.
            switch (toDataType(targetSqlType)) {
                case Types.BIGINT:
                    // Text is cut toward zero: 12.9 gives 12, -12.9 gives -12, a Boolean gives 1
                    // or 0. longValueExact throws ArithmeticException for a value like 1e30, which
                    // is caught below.
                    setLong(parameterIndex, x instanceof Boolean ? ((Boolean)x ? 1L : 0L)
                            : new BigDecimal(x.toString().trim()).setScale(0, RoundingMode.DOWN).longValueExact());
                    break;
                case Types.NUMERIC:
                    BigDecimal d = x instanceof BigDecimal ? (BigDecimal)x : new BigDecimal(x.toString().trim());
                    // Rounding is HALF_UP, so 2.345 with scale 2 becomes 2.35.
                    setBigDecimal(parameterIndex, scaleOrLength < 0 ? d : d.setScale(scaleOrLength, RoundingMode.HALF_UP));
                    break;
                case Types.DOUBLE:
                    // A value that is not a Number is parsed from trimmed text; a non-numeric
                    // string throws NumberFormatException.
                    setParameter(parameterIndex, Types.DOUBLE, x instanceof Number ? toDouble((Number)x) : Double.valueOf(x.toString().trim()));
                    break;
                case Types.BOOLEAN:
                    setBoolean(parameterIndex, x instanceof Boolean ? (Boolean)x
                            : x instanceof Number ? ((Number)x).doubleValue() != 0 : "true".equalsIgnoreCase(x.toString().trim()) || "1".equals(x.toString().trim()));
                    break;
                case Types.DATE: case Types.TIME:
                    // LocalDateTime, Timestamp and plain java.util.Date become a LocalDateTime;
                    // java.sql.Date, Time and any other value are left as they are.
                    LocalDateTime local = x instanceof LocalDateTime ? (LocalDateTime)x : x instanceof Timestamp ? ((Timestamp)x).toLocalDateTime()
                            : x instanceof java.util.Date && !(x instanceof Date || x instanceof Time) ? new Timestamp(((java.util.Date)x).getTime()).toLocalDateTime() : null;
                    // The comparison uses the unfolded code, so TIME_WITH_TIMEZONE keeps the time
                    // of day. Values with no LocalDateTime go to setObject(int, Object) and take
                    // the type it picks.
                    setObject(parameterIndex, null == local ? x : Types.DATE == targetSqlType ? local.toLocalDate() : local.toLocalTime());
                    break;
                case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
                    // The wrapper takes the folded text type, so NVARCHAR is stored as VARCHAR and
                    // CLOB as LONGVARCHAR; a Clob is read whole.
                    setParameter(parameterIndex, toDataType(targetSqlType), x instanceof Clob ? ((Clob)x).getSubString(1, (int)((Clob)x).length()) : x.toString());
                    break;
                default:
                    // Other targets ignore targetSqlType and use the class-based choice of
                    // setObject(int, Object).
                    setObject(parameterIndex, x);
            }
        } catch (NumberFormatException | ArithmeticException e) {
            throw new SQLException("Cannot convert " + x + " to SQL type " + targetSqlType + ".", "22018", e);
        }
    }

    public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
        // The vendor type number is used as a java.sql.Types code, which it is for JDBCType
        // values.
        setObject(parameterIndex, x, targetSqlType.getVendorTypeNumber());
    }

    public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        setObject(parameterIndex, x, targetSqlType.getVendorTypeNumber(), scaleOrLength);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setAsciiStream(parameterIndex, x, (long)length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        // The bytes are decoded as US-ASCII; bytes above 127 become the replacement char.
        setString(parameterIndex, null == x ? null : new String(readBytes(x, length), StandardCharsets.US_ASCII));
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        setAsciiStream(parameterIndex, x, -1L);
    }

    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setUnicodeStream is not supported.");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setBinaryStream(parameterIndex, x, (long)length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        // The whole stream is read into memory and stored as VARBINARY.
        setBytes(parameterIndex, null == x ? null : readBytes(x, length));
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        setBinaryStream(parameterIndex, x, -1L);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        setCharacterStream(parameterIndex, reader, (long)length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        // The whole reader is read into a String and stored as VARCHAR.
        setString(parameterIndex, null == reader ? null : readChars(reader, length));
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        setCharacterStream(parameterIndex, value, length);
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        setCharacterStream(parameterIndex, value, -1L);
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        // Blob positions start at 1; the length is cast to int before the read.
        setBytes(parameterIndex, null == x ? null : x.getBytes(1, (int)x.length()));
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        setBinaryStream(parameterIndex, inputStream, length);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        setBinaryStream(parameterIndex, inputStream, -1L);
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        // As with blobs, the whole Clob is read from position 1 into a String.
        setString(parameterIndex, null == x ? null : x.getSubString(1, (int)x.length()));
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, length);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        // An NClob is a Clob, so it takes the same path.
        setClob(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, length);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("REF parameters are not supported.");
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ARRAY parameters are not supported.");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLFeatureNotSupportedException("DATALINK parameters are not supported.");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("ROWID parameters are not supported.");
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("SQLXML parameters are not supported.");
    }

    public boolean execute(String sql) throws SQLException {
        // Each of these Statement methods throws the same HY000 error before touching the
        // statement.
        throw sqlNotAllowed();
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        throw sqlNotAllowed();
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw sqlNotAllowed();
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw sqlNotAllowed();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        throw sqlNotAllowed();
    }

    public int executeUpdate(String sql) throws SQLException {
        throw sqlNotAllowed();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw sqlNotAllowed();
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw sqlNotAllowed();
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw sqlNotAllowed();
    }

    public void addBatch(String sql) throws SQLException {
        throw sqlNotAllowed();
    }

    /** The Statement methods taking SQL do not apply to a prepared statement. */
    private SQLException sqlNotAllowed() {
        return new SQLException("A PreparedStatement does not take SQL at execution.", "HY000");
    }

    /**
     * ParameterMetaData from the parameter descriptions the server gave when preparing.
     */
    private static class SParameterMetaData implements ParameterMetaData {
        /**
         * Reads only the descriptions handed over when built; it does not query the server again.
         */
        private final List<ColumnDescription> m_columns;

        SParameterMetaData(List<ColumnDescription> columns) {
            m_columns = columns;
        }

        private ColumnDescription column(int param) throws SQLException {
            // Uses the same 1-based range and 07009 SQLState as setParameter.
            if (param < 1 || param > m_columns.size()) {
                throw new SQLException("Parameter index " + param + " is out of range 1.." + m_columns.size() + ".", "07009");
            }
            return m_columns.get(param - 1);
        }

        public int getParameterCount() throws SQLException {
            return m_columns.size();
        }

        /** ResultSetMetaData's nullability codes equal ParameterMetaData's. */
        public int isNullable(int param) throws SQLException {
            // The value is passed through without mapping, which relies on the two sets of codes
            // being the same.
            return column(param).getNullable();
        }

        public boolean isSigned(int param) throws SQLException {
            return column(param).isSigned();
        }

        public int getPrecision(int param) throws SQLException {
            return column(param).getPrecision();
        }

        public int getScale(int param) throws SQLException {
            return column(param).getScale();
        }

        public int getParameterType(int param) throws SQLException {
            return column(param).getSqlType();
        }

        public String getParameterTypeName(int param) throws SQLException {
            return column(param).getTypeName();
        }

        public String getParameterClassName(int param) throws SQLException {
            return column(param).getClassName();
        }

        public int getParameterMode(int param) throws SQLException {
            // Called only to check the index; every parameter is then reported as an IN parameter.
            column(param);
            return parameterModeIn;
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            return WrapperUtilities.unwrap(iface, this);
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return WrapperUtilities.isWrapperFor(iface, this);
        }
    }
}
