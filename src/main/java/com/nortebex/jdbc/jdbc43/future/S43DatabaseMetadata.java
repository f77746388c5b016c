package com.nortebex.jdbc.jdbc43.future;

import com.nortebex.jdbc.jdbc42.S42DatabaseMetaData;
import com.nortebex.jdbc.jdbc43.S43Connection;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

/**
 * JDBC 4.3 metadata; only the reported minor version differs from the 4.2 class.
 */
public class S43DatabaseMetadata extends S42DatabaseMetaData {

	public S43DatabaseMetadata(S43Connection connection, ILogger logger)
		throws SQLException {
		super(connection, logger);
	}
	
	/**
	 * Retrieves the minor JDBC version number for this driver.
	 *
	 * @return JDBC minor version number
	 */
	@Override
	public int getJDBCMinorVersion() throws SQLException {
		// Minor version 3 with the inherited major version reports JDBC 4.3, matching the version
		// the factory builds.
		return 3; 
	}
}
