/*
 * Pooled connection for JDBC 4.3 that only narrows its constructor to S43Connection.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.jdbc.jdbc42.S42PooledConnection;

import java.sql.SQLException;

public class S43PooledConnection extends S42PooledConnection {
   public S43PooledConnection(S43Connection jdbcConnection) throws SQLException {
      super(jdbcConnection);
   }
}
