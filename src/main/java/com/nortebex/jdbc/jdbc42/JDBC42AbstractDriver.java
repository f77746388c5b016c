/*
 * Ties a driver to JDBC 4.2: each factory hook builds a new JDBC42ObjectFactory, and JDBC42 is the
 * version it reports.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.common.AbstractDriver;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.utilities.JDBCVersion;

/**
 * Driver base for JDBC 4.2.
 */
public abstract class JDBC42AbstractDriver extends AbstractDriver {

    protected JDBCObjectFactory createJDBCObjectFactory() {
        return new JDBC42ObjectFactory();
    }

    /**
     * Delegates, so overriding createJDBCObjectFactory in a subclass changes the factory both
     * hooks return.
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
