/*
 * Presents a DSI array value through java.sql.Array, reading the elements from IArray.getArray on
 * each call. getArray and getResultSet both go through slice, which checks the 1-based index and
 * count and copies the chosen elements. getArray then wraps nested IArray elements. getResultSet
 * turns the elements into INDEX and VALUE rows, holds them in the in-memory RowsResultSet and
 * wraps that in an S42ForwardResultSet. After free, every method that reads the array throws with
 * SQLState HY010.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.interfaces.future.IJDBCArray;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A java.sql.Array over a DSI array value. Element indexes are 1-based; a nested array element is
 * an S42Array. Type maps are not used: elements are the value classes DataWrapper holds.
 */
public class S42Array implements IJDBCArray {
    /** Null once freed. */
    private IArray m_array;
    private final IConnection m_connection;
    private final ILogger m_logger;
    private final IWarningListener m_warningListener;

    public S42Array(IArray array, IConnection connection, ILogger logger, IWarningListener warningListener) {
        m_array = array;
        m_connection = connection;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    public String getBaseTypeName() throws SQLException {
        return array().getBaseTypeName();
    }

    /** The java.sql.Types code of the elements. */
    public int getBaseType() throws SQLException {
        return array().getBaseType();
    }

    public Object getArray() throws SQLException {
        // The whole array is index 1 with its full length as the count, so slice's range check
        // passes here.
        return getArray(1, array().getArray().length);
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return getArray();
    }

    public Object getArray(long index, int count) throws SQLException {
        Object[] elements = slice(index, count);
        for (int i = 0; i < elements.length; i++) {
            // Each nested IArray becomes a new S42Array sharing this array's connection, logger
            // and listener; other elements are returned as stored.
            if (elements[i] instanceof IArray) {
                elements[i] = new S42Array((IArray) elements[i], m_connection, m_logger, m_warningListener);
            }
        }
        return elements;
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    public ResultSet getResultSet() throws SQLException {
        return getResultSet(1, array().getArray().length);
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    /** One row per element: INDEX (its 1-based index) and VALUE. */
    public ResultSet getResultSet(long index, int count) throws SQLException {
        Object[] elements = slice(index, count);
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < elements.length; i++) {
            // INDEX holds a long, the start index plus the offset; for example getResultSet(3, 2)
            // gives rows (3, third element) and (4, fourth element).
            rows.add(new Object[] {index + i, elements[i]});
        }
        List<ColumnDescription> columns = Arrays.asList(column("INDEX", ColumnDescription.INTEGER), column("VALUE", typeOid(getBaseType())));
        // INDEX is described as ColumnDescription.INTEGER but reported as Types.BIGINT, matching
        // the long it holds; VALUE uses the element type for both.
        return new S42ForwardResultSet(m_connection, new RowsResultSet(columns, new int[] {Types.BIGINT, getBaseType()}, rows), m_logger);
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getResultSet(index, count);
    }

    public void free() throws SQLException {
        // Dropping the reference is all freeing does; a second free changes nothing, and later
        // reads fail in array().
        m_array = null;
    }

    private IArray array() throws SQLException {
        if (null == m_array) {
            throw ExceptionConverter.getInstance().toSQLException("HY010", "The array has been freed", 0, ExceptionType.DEFAULT);
        }
        return m_array;
    }

    /** A copy of count elements from the 1-based index. */
    private Object[] slice(long index, int count) throws SQLException {
        Object[] elements = array().getArray();
        // For 5 elements, index 2 with count 4 ends at element 5 and passes, while index 3 with
        // count 4 would need element 6 and fails with 22003; a count of 0 gives an empty array.
        if (index < 1 || count < 0 || index - 1 + count > elements.length) {
            throw ExceptionConverter.getInstance().toSQLException("22003", "Array index " + index + " and count " + count + " out of range", 0, ExceptionType.DEFAULT);
        }
        // The check above keeps index - 1 + count within the array length, so the int casts cannot
        // overflow.
        return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    private static ColumnDescription column(String name, int typeOid) {
        return new ColumnDescription(name, typeOid, -1, 0, 0, 0, Collections.emptyList());
    }

    /** The protocol type code (ColumnDescription) of a java.sql.Types code. */
    private static int typeOid(int sqlType) {
        // Several JDBC codes share one protocol code, for example SMALLINT and BIGINT both become
        // INTEGER; any code not listed, VARCHAR included, falls to VARCHAR.
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT: return ColumnDescription.BOOLEAN;
            case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return ColumnDescription.INTEGER;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return ColumnDescription.FLOAT;
            case Types.CHAR: return ColumnDescription.CHAR;
            case Types.DATE: return ColumnDescription.DATE;
            case Types.TIME: return ColumnDescription.TIME;
            case Types.TIMESTAMP: return ColumnDescription.TIMESTAMP;
            case Types.TIMESTAMP_WITH_TIMEZONE: return ColumnDescription.TIMESTAMPTZ;
            case Types.TIME_WITH_TIMEZONE: return ColumnDescription.TIMETZ;
            case Types.NUMERIC: case Types.DECIMAL: return ColumnDescription.NUMERIC;
            case Types.VARBINARY: return ColumnDescription.VARBINARY;
            case Types.LONGVARCHAR: return ColumnDescription.LONG_VARCHAR;
            case Types.LONGVARBINARY: return ColumnDescription.LONG_VARBINARY;
            case Types.BINARY: return ColumnDescription.BINARY;
            case Types.ARRAY: return ColumnDescription.ARRAY;
            case Types.STRUCT: return ColumnDescription.ROW;
            default: return ColumnDescription.VARCHAR;
        }
    }

    /**
     * A DSI result set over rows held in memory: each row an Object[] of the values DataWrapper
     * holds, with one java.sql.Types code per column.
     */
    static class RowsResultSet implements IResultSet {
        private final List<ColumnDescription> m_columns;
        private final int[] m_types;
        private final Iterator<Object[]> m_rows;
        private Object[] m_row;

        RowsResultSet(List<ColumnDescription> columns, int[] types, List<Object[]> rows) {
            m_columns = columns;
            m_types = types;
            // Rows are walked once through this iterator, so the result set cannot be rewound.
            m_rows = rows.iterator();
        }

        public List<ColumnDescription> getColumns() {
            return m_columns;
        }

        public boolean moveToNextRow() {
            // m_row becomes null after the last row, which is how the end is reported.
            m_row = m_rows.hasNext() ? m_rows.next() : null;
            return null != m_row;
        }

        public boolean getData(int column, long offset, long maxSize, DataWrapper out) throws IncorrectTypeException {
            // column is a 0-based index into the current row; a nested IArray is reported as
            // Types.ARRAY whatever the column declares, and other values use the column's code.
            out.setData(m_row[column] instanceof IArray ? Types.ARRAY : m_types[column], m_row[column]);
            return false;
        }

        /**
         * The rows are held in memory, so there is nothing to release.
         */
        public void close() {
        }
    }
}
