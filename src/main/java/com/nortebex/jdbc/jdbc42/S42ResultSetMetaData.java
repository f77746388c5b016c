/*
 * Answers JDBC column-metadata queries from a list of engine column descriptions, mapping each
 * 1-based JDBC index to the list's 0-based index. Properties the descriptions carry are read from
 * them. The rest are fixed answers given after a range check: every column reports read-only,
 * searchable, not auto-increment, not currency and an empty catalog. Indexes out of range raise
 * SQLSTATE 07009.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Describes the columns of a result set from their ColumnDescriptions. Columns are 1-based.
 */
public class S42ResultSetMetaData implements ResultSetMetaData {
    /**
     * Held as given and indexed by column minus one; nothing in this class changes it.
     */
    private final List<ColumnDescription> m_columns;

    /** The logger and warning listener are taken for the callers' sake; nothing here logs or warns. */
    public S42ResultSetMetaData(List<ColumnDescription> columns, ILogger logger, IWarningListener warningListener) {
        m_columns = columns;
    }

    public int getColumnCount() throws SQLException {
        // There is no range check here, and an empty list gives 0.
        return m_columns.size();
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        checkColumn(column);
        // The range check runs even for fixed answers, so a bad index throws instead of returning
        // a value.
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return column(column).isCaseSensitive();
    }

    public boolean isSearchable(int column) throws SQLException {
        checkColumn(column);
        return true;
    }

    public boolean isCurrency(int column) throws SQLException {
        checkColumn(column);
        return false;
    }

    public int isNullable(int column) throws SQLException {
        return column(column).getNullable();
    }

    public boolean isSigned(int column) throws SQLException {
        return column(column).isSigned();
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return column(column).getDisplaySize();
    }

    public String getColumnLabel(int column) throws SQLException {
        // Label and name both come from getName, so the two always match.
        return column(column).getName();
    }

    public String getColumnName(int column) throws SQLException {
        return column(column).getName();
    }

    public String getSchemaName(int column) throws SQLException {
        return column(column).getSchemaName();
    }

    public int getPrecision(int column) throws SQLException {
        return column(column).getPrecision();
    }

    public int getScale(int column) throws SQLException {
        return column(column).getScale();
    }

    public String getTableName(int column) throws SQLException {
        return column(column).getTableName();
    }

    /** Columns carry no catalog name. */
    public String getCatalogName(int column) throws SQLException {
        checkColumn(column);
        return "";
    }

    public int getColumnType(int column) throws SQLException {
        return column(column).getSqlType();
    }

    public String getColumnTypeName(int column) throws SQLException {
        return column(column).getTypeName();
    }

    /** Result sets are read-only. */
    public boolean isReadOnly(int column) throws SQLException {
        checkColumn(column);
        return true;
    }

    public boolean isWritable(int column) throws SQLException {
        checkColumn(column);
        // isWritable and isDefinitelyWritable stay false to agree with isReadOnly returning true.
        return false;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        checkColumn(column);
        return false;
    }

    public String getColumnClassName(int column) throws SQLException {
        return column(column).getClassName();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    private ColumnDescription column(int column) throws SQLException {
        checkColumn(column);
        // Example: with three columns, index 1 reads element 0 and index 3 reads element 2.
        return m_columns.get(column - 1);
    }

    private void checkColumn(int column) throws SQLException {
        // Zero, negatives and anything above the count are rejected; with three columns, 0 and 4
        // throw.
        if (column < 1 || column > m_columns.size()) {
            // 07009 is the SQLSTATE for an invalid descriptor index, and the message includes the
            // index that failed.
            throw ExceptionConverter.getInstance().toSQLException("07009", "Column index out of range: " + column, 0, ExceptionType.DEFAULT);
        }
    }
}
