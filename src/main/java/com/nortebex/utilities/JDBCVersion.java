package com.nortebex.utilities;

/**
 * JDBC API versions.
 */
public enum JDBCVersion {
    /**
     * Declared oldest first, so ordinal order is version order.
     */
    JDBC4,
    JDBC41,
    JDBC42,
    JDBC43
}
