package com.nortebex.jdbc.common;

import com.nortebex.dsi.core.impl.DSIDriverSingleton;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.support.LogLevel;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.utilities.JDBCVersion;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Base of the driver's data sources. Subclasses supply the connection properties, the URL
 * subprotocol and the object factory; this class opens the connections.
 */
public abstract class AbstractDataSource implements javax.sql.DataSource, ConnectionPoolDataSource {

    /** Settings made through the setters of this class, under the keys the connection reads. */
    private final Properties m_properties = new Properties();

    /** Built on first use by createIJDBCObjectFactory. */
    private IJDBCObjectFactory m_objectFactory;

    private PrintWriter m_logWriter;

    /**
     * Installs the DSI driver every connection is opened through.
     *
     * @param dsiDriverClassName Class name of the DSI driver.
     */
    public static void initialize(String dsiDriverClassName) {
        // Must run before any connection is opened, because connect and getPropertyInfo take the
        // DSI driver from DSIDriverSingleton.
        DSIDriverSingleton.initialize(dsiDriverClassName);
    }

    /**
     * Opens a DSI connection with the given properties and wraps it through the factory. Shared
     * by the data sources and the java.sql.Driver.
     *
     * @param factory     Factory building the JDBC connection.
     * @param subProtocol Subprotocol of the connection's URL.
     * @param props       Connection properties; each becomes a string setting of the same name.
     */
    static SConnection connect(IJDBCObjectFactory factory, String subProtocol, Properties props)
            throws SQLException {
        try {
            // Each call gets a new environment and connection, so nothing is shared between
            // connections.
            IConnection connection = DSIDriverSingleton.getInstance().createEnvironment().createConnection();
            connection.connect(toRequestMap(props));
            // The URL is rebuilt from the settings, not taken from the caller. Host "db1", port
            // "5433" and database "sales" give "jdbc:" + subProtocol + "://db1:5433/sales".
            // Without a port the ":5433" part is dropped, and without a database the path is
            // empty.
            String port = props.getProperty("port");
            String url = "jdbc:" + subProtocol + "://" + props.getProperty("host")
                    + (null == port ? "" : ":" + port) + "/" + props.getProperty("database", "");
            return factory.newConnection(connection, url);
        } catch (ErrorException | UtilsException | RuntimeException e) {
            // The OAuth classes fail with runtime exceptions.
            throw ExceptionConverter.getInstance().toSQLException(e, null, null);
        }
    }

    /** Each property becomes a string setting under its lowercase name. */
    static ConnSettingRequestMap toRequestMap(Properties props) throws UtilsException {
        ConnSettingRequestMap requestMap = new ConnSettingRequestMap();
        // stringPropertyNames includes defaults and skips non-string entries. Locale.ROOT keeps
        // the lowercasing independent of the default locale. Keys that differ only in case end up
        // as one setting, and which value wins is not defined.
        for (String key : props.stringPropertyNames()) {
            requestMap.setProperty(key.toLowerCase(Locale.ROOT), new Variant(0, props.getProperty(key)));
        }
        return requestMap;
    }

    public void setPassword(String password) {
        // The keys are lowercase, matching what toRequestMap produces.
        putProperty("password", password);
    }

    public void setLogLevel(String logLevel) {
        putProperty("loglevel", logLevel);
    }

    public abstract LogLevel getLogLevel();

    public void setLogDirectory(String logDirectory) {
        putProperty("logpath", logDirectory);
    }

    public abstract String getLogDirectory();

    @Override
    public Connection getConnection() throws SQLException {
        return openConnection(null, null);
    }

    /**
     * @param user     User name; null keeps the configured one.
     * @param password Password; null keeps the configured one.
     */
    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return openConnection(user, password);
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        // Each pooled connection wraps a newly opened connection.
        return getObjectFactory().newPooledConnection(openConnection(null, null));
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return getObjectFactory().newPooledConnection(openConnection(user, password));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return m_logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        m_logWriter = out;
    }

    /**
     * @return A new copy of the settings made through this class's setters.
     */
    protected Properties getProperties() {
        // A copy, so a user or password given for one call never changes the stored settings.
        Properties properties = new Properties();
        properties.putAll(m_properties);
        return properties;
    }

    protected abstract IJDBCObjectFactory createIJDBCObjectFactory();

    protected abstract JDBCVersion getJDBCVersion();

    protected abstract String getSubProtocol();

    protected abstract boolean parseSubName(String subName, Properties props);

    /**
     * Synchronized so that concurrent first calls build only one factory.
     */
    private synchronized IJDBCObjectFactory getObjectFactory() {
        if (null == m_objectFactory) {
            m_objectFactory = createIJDBCObjectFactory();
        }
        return m_objectFactory;
    }

    private SConnection openConnection(String user, String password) throws SQLException {
        Properties props = getProperties();
        // The arguments can only override. A null keeps the configured value, including one set
        // through setPassword.
        if (null != user) {
            props.setProperty("user", user);
        }
        if (null != password) {
            props.setProperty("password", password);
        }
        return connect(getObjectFactory(), getSubProtocol(), props);
    }

    /** A null value removes the setting, since Properties holds no nulls. */
    private void putProperty(String key, String value) {
        if (null == value) {
            m_properties.remove(key);
        } else {
            m_properties.setProperty(key, value);
        }
    }
}
