package com.nortebex.jdbc.hybrid;

import com.nortebex.jdbc.common.AbstractDataSource;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.utilities.JDBCVersion;

public abstract class HybridAbstractDataSource extends AbstractDataSource {

    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
        return new HybridJDBCObjectFactory(getJDBCVersion());
    }
    
    @Override
    protected JDBCVersion getJDBCVersion() {
        return getJDBCVersionFromJavaVersion();
    }
    
    /**
     * @return  The most appropriate supported JDBC version given the Java
     *          platform we're running on.
     */
    static JDBCVersion getJDBCVersionFromJavaVersion() {
        // Java 8 maps to JDBC 4.2, and every later major version maps to JDBC 4.3. The assert is
        // checked only when assertions are enabled.
        final int major = getJavaMajorVersion();
        
        // We don't support Java < 1.8!
        assert major >= 8;
        
        if (major == 8) {
            return JDBCVersion.JDBC42;
        } else {
            // Otherwise, use the best one we know about!
            return JDBCVersion.JDBC43;
        }
    }
    
    /**
     * @return  The major version number of this Java platform as a single 
     *          integer.  Examples:
     * 
     *          Java Version        Major Version
     *          ------------        -------------
     *          1.7                 7
     *          1.8                 8
     *          9                   9
     *          10.2                10
     *          12                  12
     *          13.1.4              13
     *          ...               ...
     * 
     *      Note that it can only return a single major version "component".
     *      For example, "13.1.4" => 13, and the remaining components are
     *      discarded.
     */
    private static int getJavaMajorVersion() {
        // For example, "1.8.0_292" splits into ["1", "8", "0_292"] and gives 8, while "17.0.2"
        // gives 17.
        final String version = System.getProperty("java.version");
        final String[] components = version.split("\\.");
        
        // Legacy versions start with a "1" component, followed by the
        // actual major version.
        final int firstComp = Integer.parseInt(components[0]);
        // Only the legacy "1.x" scheme needs the second component. Any other first component is
        // already the major version.
        if (firstComp != 1) {
            return firstComp;
        } else {
            return Integer.parseInt(components[1]);
        }
    }
}
