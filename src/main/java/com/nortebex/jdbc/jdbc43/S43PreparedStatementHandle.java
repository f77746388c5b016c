/*
 * Handle over a pooled JDBC 4.3 prepared statement. It forwards the four literal and identifier
 * quoting methods to the underlying statement. Each call catches SQLException and throws whatever
 * handleException returns, so the pooled connection can react to the failure before the caller
 * sees it.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.jdbc.jdbc42.S42PreparedStatementHandle;

import java.sql.SQLException;

public class S43PreparedStatementHandle extends S42PreparedStatementHandle {
   public S43PreparedStatementHandle(S43PooledConnection parentConnection, S43PreparedStatement delegatePreparedStmt) {
      super(parentConnection, delegatePreparedStmt);
   }

   protected S43PreparedStatement getPreparedStatement() {
      // The cast holds because the constructor only accepts an S43PreparedStatement.
      return (S43PreparedStatement)super.getPreparedStatement();
   }

   protected S43PooledConnection getPooledConnection() {
      return (S43PooledConnection)super.getPooledConnection();
   }

   public String enquoteLiteral(String val) throws SQLException {
      try {
         // Uses the literal quoting that the delegate inherits, since S43PreparedStatement itself
         // adds only identifier quoting.
         return this.getPreparedStatement().enquoteLiteral(val);
      } catch (SQLException e) {
         // Throws the value returned by handleException, not necessarily the caught exception.
         throw this.handleException(e);
      }
   }

   public String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException {
      try {
         return this.getPreparedStatement().enquoteIdentifier(identifier, alwaysQuote);
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }

   public boolean isSimpleIdentifier(String identifier) throws SQLException {
      try {
         return this.getPreparedStatement().isSimpleIdentifier(identifier);
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }

   public String enquoteNCharLiteral(String val) throws SQLException {
      try {
         // Routed the same way as enquoteLiteral.
         return this.getPreparedStatement().enquoteNCharLiteral(val);
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }
}
