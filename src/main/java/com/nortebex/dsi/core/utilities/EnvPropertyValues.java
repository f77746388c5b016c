package com.nortebex.dsi.core.utilities;

/**
 * Built in a way how integer values of driver's internal properties should 
 * be passed. E.g. JDBC API Version
 * 
 */

public class EnvPropertyValues {

	/**
	 * Boolean properties are passed as the integers 1 and 0.
	 */
	public static final int DSI_PROP_TRUE = 1;
    public static final int DSI_PROP_FALSE = 0;

    /**
     * Integer codes that identify the data access API.
     */
    public static final int DSI_DAA_ODBC = 0;
    public static final int DSI_DAA_JDBC = 1;
    public static final int DSI_DAA_ADO_NET = 2;
    public static final int DSI_DAA_OLE_DB = 3;

    /**
     * JDBC versions as major times ten plus minor, e.g. 4.2 becomes 42.
     */
    public static final int JDBC_4 = 40;
    public static final int JDBC_41 = 41;
    public static final int JDBC_42 = 42;
    public static final int JDBC_43 = 43;
}
