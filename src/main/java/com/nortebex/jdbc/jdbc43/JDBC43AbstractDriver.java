/*
 * Base class for JDBC 4.3 drivers. It overrides the factory and version hooks so that connections
 * are built by the JDBC 4.3 factory.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.jdbc.jdbc42.JDBC42AbstractDriver;
import com.nortebex.utilities.JDBCVersion;

public abstract class JDBC43AbstractDriver extends JDBC42AbstractDriver {
   /**
    * The covariant return type lets subclasses get the JDBC 4.3 factory without a cast.
    */
   protected JDBC43ObjectFactory createJDBCObjectFactory() {
      return new JDBC43ObjectFactory();
   }

   protected JDBCVersion getJDBCVersion() {
      return JDBCVersion.JDBC43;
   }
}
