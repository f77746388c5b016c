/*
 * Chooses a version-specific JDBC object factory once, at construction, and forwards every
 * creation call to it. The constructor hands the demanded JDBCVersion to createImpl, which maps
 * JDBC42 or JDBC43 to a class name built from the branded package prefix. It then loads that class
 * through this class's loader and calls its public no-argument constructor. Each creation method
 * passes its arguments unchanged to the loaded factory and returns that factory's result.
 */
package com.nortebex.jdbc.hybrid;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.future.IJDBCArray;
import com.nortebex.dsi.dataengine.interfaces.future.IResultSet;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.interfaces.IConnectionHandle;
import com.nortebex.jdbc.interfaces.IDatabaseMetaData;
import com.nortebex.jdbc.interfaces.IJDBCCallableStatement;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.jdbc.interfaces.IJDBCPreparedStatement;
import com.nortebex.jdbc.interfaces.IJDBCStatement;
import com.nortebex.jdbc.interfaces.IPooledConnection;
import com.nortebex.jdbc.interfaces.IResultSetParent;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.RebrandingUtilities;
import com.nortebex.utilities.JDBCVersion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class HybridJDBCObjectFactory implements IJDBCObjectFactory {

    /**
     * The loaded version-specific factory; it is set once in the constructor and is never null
     * afterwards, because requireNonNull rejects a null result from createImpl.
     */
    private final IJDBCObjectFactory m_impl;
    
    /**
     * This is an instance field, so it is initialized before the constructor body calls
     * createImpl. If the branding is "nortebex", the prefix is "com.nortebex.jdbc." and the 4.3
     * factory is "com.nortebex.jdbc.jdbc43.JDBC43ObjectFactory".
     */
    private final String m_packagePrefix =
                "com." + RebrandingUtilities.getPackageBranding() + ".jdbc.";
            
    public HybridJDBCObjectFactory(JDBCVersion demanded) {
        // createImpl is overridable and runs while this object is still being built, so an
        // override sees only fields initialized before this line, such as m_packagePrefix; fields
        // of a subclass are not yet set.
        m_impl = Objects.requireNonNull(createImpl(demanded));
    }
    
    protected IJDBCObjectFactory getImpl() {
        return m_impl;
    }
    
    protected IJDBCObjectFactory createImpl(JDBCVersion version) {
        String className;
        // A null version throws NullPointerException from the switch before any case is chosen.
        switch (version) {
            case JDBC42:
                className = getJDBC42ObjectFactoryClassName();
                break;
            case JDBC43:
                className = getJDBC43ObjectFactoryClassName();
                break;
            // Any version other than JDBC42 or JDBC43 is rejected here rather than mapped to a
            // nearby factory.
            default:
                throw new IllegalArgumentException(
                        "Unsupported JDBC version " + version);
        }
        
        try {
            // The loaded class must implement IJDBCObjectFactory, or asSubclass throws
            // ClassCastException, and it must have a public no-argument constructor; for JDBC43
            // the name ends in "jdbc43.JDBC43ObjectFactory".
            return getClass().getClassLoader()
                    .loadClass(className)
                    .asSubclass(IJDBCObjectFactory.class)
                    .getConstructor()
                    .newInstance();
        }
        catch (Exception ex) {
            // Failures in loading, casting, constructor lookup and instantiation are all rethrown
            // unchecked with the original as cause, so callers of the constructor handle no
            // checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Appends a fixed suffix to the prefix; overriding this method changes which class createImpl
     * loads for JDBC42.
     */
    protected String getJDBC42ObjectFactoryClassName() {
        return m_packagePrefix + "jdbc42.JDBC42ObjectFactory";
    }
    
    protected String getJDBC43ObjectFactoryClassName() {
        return m_packagePrefix + "jdbc43.JDBC43ObjectFactory";
    }
    
    /**
     * From here on, each creation method forwards its arguments unchanged to m_impl; this wrapper
     * adds no checks of its own.
     */
    @Override
    public IJDBCCallableStatement newCallableStatement(String sql,
            IStatement statement, SConnection connection, int scrollOption)
            throws SQLException {
        return m_impl.newCallableStatement(sql, statement, connection, scrollOption);
    }
    
    @Override
    public SConnection newConnection(IConnection impl, String url)
            throws SQLException {
        return m_impl.newConnection(impl, url);
    }
    
    @Override
    public IConnectionHandle newConnectionHandle(SConnection connection,
            IPooledConnection pooledConnection) throws SQLException {
        return m_impl.newConnectionHandle(connection, pooledConnection);
    }
    
    @Override
    public IDatabaseMetaData newDatabaseMetaData(SConnection connection,
            ILogger logger) throws SQLException {
        return m_impl.newDatabaseMetaData(connection, logger);
    }
    
    @Override
    public IJDBCPreparedStatement newPreparedStatement(String sql,
            IStatement statement, SConnection connection, int scrollStyle)
            throws SQLException {
        return m_impl.newPreparedStatement(sql, statement, connection, scrollStyle);
    }
    
    @Override
    public IPooledConnection newPooledConnection(SConnection connection)
            throws SQLException {
        return m_impl.newPooledConnection(connection);
    }
    
    @Override
    public IJDBCStatement newStatement(IStatement statement,
            SConnection connection, int scrollOption) throws SQLException {
        return m_impl.newStatement(statement, connection, scrollOption);
    }
    
    @Override
    public ResultSet newResultSet(IResultSetParent parent,
            IResultSet resultSet, boolean updatable,
            ILogger logger) throws SQLException {
        return m_impl.newResultSet(parent, resultSet, updatable, logger);
    }
    
    @Override
    public IJDBCArray newArray(IArray array, SConnection connection,
            IWarningListener warningListener, ILogger logger)
            throws SQLException {
        return m_impl.newArray(array, connection, warningListener, logger);
    }

}
