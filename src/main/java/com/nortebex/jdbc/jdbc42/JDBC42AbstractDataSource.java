/*
 * Ties a data source to JDBC 4.2: each factory hook returns a new JDBC42ObjectFactory, and the
 * version reported is JDBC42.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.common.AbstractDataSource;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.utilities.JDBCVersion;

/**
 * Data source base for JDBC 4.2.
 */
public abstract class JDBC42AbstractDataSource extends AbstractDataSource {

    protected JDBCObjectFactory createJDBCObjectFactory() {
        return new JDBC42ObjectFactory();
    }

    /**
     * Delegates, so a subclass that overrides createJDBCObjectFactory changes what both hooks
     * return.
     */
    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
        return createJDBCObjectFactory();
    }

    @Override
    protected JDBCVersion getJDBCVersion() {
        return JDBCVersion.JDBC42;
    }
}
