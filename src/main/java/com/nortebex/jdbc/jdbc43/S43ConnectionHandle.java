/*
 * Pooled-connection handle that forwards the JDBC 4.3 request-boundary and sharding calls to its
 * underlying S43Connection. Every forwarded call catches SQLException and throws whatever
 * handleException returns, so the handle can react to failures before the caller sees them. The
 * overridden getters narrow the inherited connection and pooled connection to the JDBC 4.3 types.
 * createPreparedStatementHandle wraps each prepared statement in a JDBC 4.3 handle.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.jdbc.jdbc42.S42ConnectionHandle;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.ShardingKey;

public class S43ConnectionHandle extends S42ConnectionHandle {

   public S43ConnectionHandle(S43Connection conn, S43PooledConnection pooledConnection) throws SQLException {
      super(conn, pooledConnection);
   }
   @Override
   protected S43Connection getConnection() {
      // The cast holds because the constructor only accepts an S43Connection.
      return (S43Connection)super.getConnection();
   }

   protected S43PooledConnection getPooledConnection() {
      return (S43PooledConnection)super.getPooledConnection();
   }

   protected S43PreparedStatementHandle createPreparedStatementHandle(PreparedStatement delegatePreparedStmt) {
      // The delegate must be an S43PreparedStatement, which the JDBC 4.3 factory produces; another
      // type throws ClassCastException.
      return new S43PreparedStatementHandle(this.getPooledConnection(), (S43PreparedStatement)delegatePreparedStmt);
   }

   @Override
   public void beginRequest() throws SQLException {
      try {
         this.getConnection().beginRequest();
      } catch (SQLException e) {
         // Throws the exception that handleException returns, which is not necessarily the
         // original one.
         throw this.handleException(e);
      }
   }

   @Override
   public void endRequest() throws SQLException {
      try {
         this.getConnection().endRequest();
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }

   /**
    * Both sharding overloads go through the connection unchanged, so their behaviour is whatever
    * the connection inherits.
    */
   public boolean setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout) throws SQLException {
      try {
         return this.getConnection().setShardingKeyIfValid(shardingKey, superShardingKey, timeout);
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }

   public boolean setShardingKeyIfValid(ShardingKey shardingKey, int timeout) throws SQLException {
      try {
         return this.getConnection().setShardingKeyIfValid(shardingKey, timeout);
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }

   public void setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey) throws SQLException {
      try {
         this.getConnection().setShardingKey(shardingKey, superShardingKey);
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }

   @Override
   public void setShardingKey(ShardingKey shardingKey) throws SQLException {
      try {
         this.getConnection().setShardingKey(shardingKey);
      } catch (SQLException e) {
         throw this.handleException(e);
      }
   }
}
