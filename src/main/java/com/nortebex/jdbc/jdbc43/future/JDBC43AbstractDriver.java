package com.nortebex.jdbc.jdbc43.future;

import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.jdbc.jdbc42.JDBC42AbstractDriver;
import com.nortebex.utilities.JDBCVersion;

/**
 *        Real-time instance of SDriver object for JDBC 4.3
 *       @internal_specialuse auto_generated
 */
public abstract class JDBC43AbstractDriver extends JDBC42AbstractDriver {
	/**
	 * Creates a JDBC43AbstractDriver object
	 */
	public JDBC43AbstractDriver() {
		// Relies on the JDBC 4.2 driver constructor for all setup; this level only swaps in the
		// 4.3 factory and version below.
		super();
	}

	/**
	 * Creates a IJDBCObjectFactory object for the current JDBC version
	 *
	 * @return IJDBCObjectFactory object for the current JDBC version
	 */
	@Override
	protected IJDBCObjectFactory createIJDBCObjectFactory() {
		// Each call returns a new factory, so connections opened through this driver always get
		// S43Connection and the 4.3 statement classes.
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
