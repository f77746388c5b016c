package com.nortebex.jdbc;

import com.nortebex.jdbc.hybrid.HybridJDBCObjectFactory;
import com.nortebex.utilities.JDBCVersion;

/**
 * The object factory of the driver's DataSource and Driver.
 */
public class VJDBCObjectFactory extends HybridJDBCObjectFactory {

    /**
     * Every object is built by HybridJDBCObjectFactory for the given version.
     */
    public VJDBCObjectFactory(JDBCVersion version) {
        super(version);
    }
}
