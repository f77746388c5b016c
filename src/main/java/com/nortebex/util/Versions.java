/*
 * Reports the fixed JDBC API level the driver implements, always JDBC43.
 */
package com.nortebex.util;

import com.nortebex.utilities.JDBCVersion;

/**
 * Versions the driver implements.
 */
public final class Versions {
    private Versions() {
    }

    public static JDBCVersion getJDBCVersion() {
        return JDBCVersion.JDBC43;
    }
}
