package com.nortebex.jdbc;

import com.nortebex.core.VConnectionPropertyKey;
import com.nortebex.core.VDriver;
import com.nortebex.jdbc.common.AbstractDataSource;
import com.nortebex.jdbc.hybrid.HybridAbstractDriver;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.util.Versions;
import com.nortebex.utilities.JDBCVersion;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The java.sql.Driver, for URLs "jdbc:" + subprotocol + "://host:port/database?prop=value&...",
 * where the subprotocol is the one DataSource uses. It registers itself with DriverManager when
 * the class loads.
 */
public class Driver extends HybridAbstractDriver {

    /**
     * Taken from DataSource. Reading it runs DataSource's class initializer, which also sets the
     * error message component name.
     */
    private static final String s_subProtocol = new DataSource().getSubProtocol();

    static {
        // Runs after the initializer of s_subProtocol, which comes first in the text. It installs
        // the DSI driver before the registered driver can open any connection.
        AbstractDataSource.initialize(VDriver.class.getName());
        try {
            // If registration fails, the class fails to load rather than staying loaded but
            // unregistered.
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Driver() {
        // Nothing to do.
    }

    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
        return new VJDBCObjectFactory(getJDBCVersion());
    }

    @Override
    protected JDBCVersion getJDBCVersion() {
        return Versions.getJDBCVersion();
    }

    @Override
    protected String getSubProtocol() {
        return s_subProtocol;
    }

    @Override
    protected boolean parseSubName(String subName, Properties props) {
        // The subname is the URL after "jdbc:" + subprotocol + ":", so it starts with "//host". A
        // false result makes connect return null.
        return VConnectionPropertyKey.parseSubName(subName, props);
    }
}
