/*
 * Base class for JDBC 4.3 data sources. It supplies the JDBC 4.3 object factory and reports JDBC
 * 4.3 as its version, overriding the inherited JDBC 4.2 hooks.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.jdbc42.JDBC42AbstractDataSource;
import com.nortebex.utilities.JDBCVersion;

public abstract class JDBC43AbstractDataSource extends JDBC42AbstractDataSource {
   protected JDBCObjectFactory createJDBCObjectFactory() {
      return new JDBC43ObjectFactory();
   }

   protected JDBCVersion getJDBCVersion() {
      return JDBCVersion.JDBC43;
   }
}
