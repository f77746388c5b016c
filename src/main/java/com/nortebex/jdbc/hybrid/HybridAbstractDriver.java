/*
 * Supplies the driver's object factory and its JDBC version, choosing the version from the running
 * Java platform through the same static helper that the hybrid data source uses.
 */
package com.nortebex.jdbc.hybrid;

import com.nortebex.jdbc.common.AbstractDriver;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.utilities.JDBCVersion;

public abstract class HybridAbstractDriver extends AbstractDriver 
{
    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
        return new HybridJDBCObjectFactory(getJDBCVersion());
    }
    
    @Override
    protected JDBCVersion getJDBCVersion() {
        return HybridAbstractDataSource.getJDBCVersionFromJavaVersion();
    }
}
