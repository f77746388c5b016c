package com.nortebex.jdbc.common;

import com.nortebex.dsi.ProductVersion;
import com.nortebex.dsi.core.impl.DSIDriverSingleton;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.ConnectionSetting;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.utilities.JDBCVersion;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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

    /**
     * The name is static, so it is shared by every driver instance.
     */
    public static void setErrorMessageComponentName(String componentName) {
        s_errorMessageComponentName = componentName;
    }

    /**
     * @return null for a URL of another subprotocol or one whose subname does not parse.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a URL this driver does not take lets DriverManager try the next
        // registered driver.
        Properties props = parseURL(url, info);
        return null == props ? null : AbstractDataSource.connect(getObjectFactory(), getSubProtocol(), props);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Only the prefix is checked. A URL can therefore be accepted here whose subname later
        // fails to parse, and then connect returns null.
        return null != url && url.startsWith(getURLPrefix());
    }

    /**
     * The settings VConnection.updateConnectionSettings reports, with the values the URL and info
     * give; none for a URL this driver does not take.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        Properties props = parseURL(url, info);
        if (null == props) {
            return new DriverPropertyInfo[0];
        }
        List<DriverPropertyInfo> result = new ArrayList<>();
        try {
            // This connection is only asked for its settings and is never connected.
            ConnSettingResponseMap settings = DSIDriverSingleton.getInstance().createEnvironment().createConnection()
                    .updateConnectionSettings(AbstractDataSource.toRequestMap(props));
            for (Iterator<String> it = settings.getKeysIterator(); it.hasNext();) {
                String key = it.next();
                ConnectionSetting setting = settings.getProperty(key);
                DriverPropertyInfo pi = new DriverPropertyInfo(key,
                        null == setting.getCurrentValue() ? null : setting.getCurrentValue().getString());
                pi.required = setting.isRequired();
                pi.description = setting.getLabel();
                // A setting with no listed values gets null choices rather than an empty array.
                pi.choices = setting.getValues().isEmpty() ? null
                        : setting.getValues().stream().map(Variant::getString).toArray(String[]::new);
                result.add(pi);
            }
        } catch (ErrorException | UtilsException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, null, null);
        }
        return result.toArray(new DriverPropertyInfo[0]);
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

    /**
     * The settings of a URL of this driver over info (its defaults included); null for another
     * URL or one whose subname does not parse.
     */
    private Properties parseURL(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = new Properties();
        // putAll copies only the entries info holds itself. putIfAbsent then adds the values info
        // shows only through its defaults, without overwriting its own entries.
        if (null != info) {
            props.putAll(info);
            for (String key : info.stringPropertyNames()) {
                props.putIfAbsent(key, info.getProperty(key));
            }
        }
        // parseSubName writes the URL's settings into props, over the values taken from info.
        return parseSubName(url.substring(getURLPrefix().length()), props) ? props : null;
    }

    private String getURLPrefix() {
        // The prefix has one colon only, so "jdbc:" + subprotocol + "://h:5433/db" leaves the
        // subname "//h:5433/db".
        return "jdbc:" + getSubProtocol() + ":";
    }

    /**
     * Synchronized so that concurrent first calls build only one factory.
     */
    private synchronized IJDBCObjectFactory getObjectFactory() {
        if (null == m_objectFactory) {
            m_objectFactory = createIJDBCObjectFactory();
        }
        return m_objectFactory;
    }
}
