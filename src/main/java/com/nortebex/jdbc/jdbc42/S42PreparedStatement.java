/*
 * Wraps the engine statement as a JDBC 4.2 prepared statement and adds result-set metadata built
 * from the column descriptions the engine reports; parameter handling comes from the base class.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPreparedStatement;
import com.nortebex.utilities.JDBCVersion;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * A prepared statement; the parameter handling is in SPreparedStatement.
 */
public class S42PreparedStatement extends SPreparedStatement {
    /**
     * The public constructor fixes the version at JDBC42, while the protected one lets subclasses
     * pass another.
     */
    public S42PreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        this(sql, statement, connection, resultSetType, JDBCVersion.JDBC42);
    }

    protected S42PreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType, JDBCVersion version) throws SQLException {
        super(sql, statement, connection, resultSetType, version);
    }

    /** The result columns the server described when preparing; null when there are none. */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkIfOpen();
        List<ColumnDescription> columns = getStatement().getResultColumns();
        // A null list gives null metadata rather than an empty object, so callers must check for
        // null.
        if (null == columns) {
            return null;
        }
        try {
            return new S42ResultSetMetaData(columns, getLogger(), getWarningListener());
        } catch (Exception e) {
            // Any failure while building the metadata, checked or unchecked, reaches the caller as
            // an SQLException.
            throw toSQLException(e);
        }
    }
}
