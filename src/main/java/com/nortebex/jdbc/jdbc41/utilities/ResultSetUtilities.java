package com.nortebex.jdbc.jdbc41.utilities;

import com.nortebex.jdbc.interfaces.IndexedJDBCDataSource;

import java.sql.SQLException;

/**
 * Holds the getter type of getObject(int, Class); the jdbc42 class of the same name supplies the
 * getters.
 */
public class ResultSetUtilities {
    /**
     * Reads a column of a data source as the given class.
     */
    public interface Getter<T> {
        /**
         * columnIndex is 1-based; type is the class requested from getObject(int, Class).
         */
        T get(IndexedJDBCDataSource jdbcDataSource, int columnIndex, Class<T> type) throws SQLException;
    }
}
