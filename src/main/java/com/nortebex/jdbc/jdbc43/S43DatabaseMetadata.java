/*
 * Database metadata for JDBC 4.3 that reports minor version 3 and reports that sharding is
 * unsupported.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.jdbc.jdbc42.S42DatabaseMetaData;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

public class S43DatabaseMetadata extends S42DatabaseMetaData {
   /**
    * Combined with the inherited major version to report JDBC 4.3.
    */
   private static final int JDBC_MINOR_VERSION = 3;

   public S43DatabaseMetadata(S43Connection connection, ILogger logger) throws SQLException {
      super(connection, logger);
   }

   public int getJDBCMinorVersion() throws SQLException {
      return JDBC_MINOR_VERSION;
   }

   /**
    * Always false, regardless of the connection.
    */
   public boolean supportsSharding() throws SQLException {
      return false;
   }
}
