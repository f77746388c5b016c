package com.nortebex.jdbc.common;

import com.nortebex.dsi.ProductVersion;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.utilities.JDBCVersion;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the java.sql.Driver. It accepts URLs "jdbc:" + getSubProtocol() + ":" + subname and
 * opens connections the way AbstractDataSource does.
 */
public abstract class AbstractDriver implements java.sql.Driver {

    /** Component name shown in the driver's error messages. */
    private static String s_errorMessageComponentName;

    /** Built on first use by createIJDBCObjectFactory. */
    private IJDBCObjectFactory m_objectFactory;

    public static void setErrorMessageComponentName(String componentName) {
        s_errorMessageComponentName = componentName;
    }

    /**
     * @return null for a URL of another subprotocol or one whose subname does not parse.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = new Properties();
        if (null != info) {
            props.putAll(info);
        }
        if (!parseSubName(url.substring(getURLPrefix().length()), props)) {
            return null;
        }
        return AbstractDataSource.connect(getObjectFactory(), getSubProtocol(), props);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return null != url && url.startsWith(getURLPrefix());
    }

    /**
     * The property names are not published, so no properties are described.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return ProductVersion.VER_MAJOR;
    }

    @Override
    public int getMinorVersion() {
        return ProductVersion.VER_MINOR;
    }

    /** The driver has not passed the JDBC compliance tests. */
    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    protected abstract IJDBCObjectFactory createIJDBCObjectFactory();

    protected abstract JDBCVersion getJDBCVersion();

    protected abstract String getSubProtocol();

    protected abstract boolean parseSubName(String subName, Properties props);

    private String getURLPrefix() {
        return "jdbc:" + getSubProtocol() + ":";
    }

    private synchronized IJDBCObjectFactory getObjectFactory() {
        if (null == m_objectFactory) {
            m_objectFactory = createIJDBCObjectFactory();
        }
        return m_objectFactory;
    }
}
