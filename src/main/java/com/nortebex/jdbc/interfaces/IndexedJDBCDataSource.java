package com.nortebex.jdbc.interfaces;

import com.nortebex.support.IWarningListener;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Column values by 1-based index, as getObject(int, Class) reads them.
 */
public interface IndexedJDBCDataSource {
    /**
     * The column index is 1-based.
     */
    Date getDate(int columnIndex) throws SQLException;

    Timestamp getTimestamp(int columnIndex) throws SQLException;

    String getString(int columnIndex) throws SQLException;

    /**
     * The source's warning listener, available to a Getter reading from it.
     */
    IWarningListener getWarningListener();
}
