package com.nortebex.dsi.core.utilities;

/**
 * Base class describing which data access API a driver implements.
 */
public abstract class DataAccessApiContext {
    /**
     * Package-private, so only the context classes in this package can extend it.
     */
    DataAccessApiContext() {
    }

    /**
     * Enum to help describe the various DAA's we support
     */
    public enum Api{
        ODBC,
        OLEDB,
        JDBC,
        ADO_NET
    };

    /**
     * @return The enum value that corresponds to the particular data access api implementation
     */
    abstract public Api GetApi();
}
