package com.nortebex.jdbc.jdbc43.future;

import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.jdbc.jdbc42.JDBC42AbstractDataSource;
import com.nortebex.utilities.JDBCVersion;

/**
 * 
 *         Real-time instance of SDataSource object for JDBC 4.3
 *       @internal_specialuse auto_generated
 */
public abstract class JDBC43AbstractDataSource extends JDBC42AbstractDataSource {
	/**
	 * Default Constructor.
	 */
	public JDBC43AbstractDataSource() {
		// Relies on the JDBC 4.2 data source constructor for all setup; this level only swaps in
		// the 4.3 factory and version below.
		super();
	}

	/**
	 * Creates a IJDBCObjectFactory object for the current JDBC version
	 *
	 * @return IJDBCObjectFactory object for the current JDBC version
	 */
	@Override
	protected IJDBCObjectFactory createIJDBCObjectFactory() {
		// Each call returns a new factory, so every connection, statement and metadata object the
		// data source builds is a 4.3 class.
		return new JDBC43ObjectFactory();
	}

	/**
	 * Returns the JDBCVersion object for the current JDBC version
	 *
	 * @return The JDBCVersion object for the current JDBC version
	 */
	@Override
	protected JDBCVersion getJDBCVersion() {
		// Must match the version the factory builds, or version-dependent behaviour in the base
		// class disagrees with the objects it gets.
		return JDBCVersion.JDBC43;
	}
}
