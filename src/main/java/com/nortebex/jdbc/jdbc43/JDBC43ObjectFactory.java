/*
 * Builds the driver's JDBC 4.3 objects, such as connections, statements, handles, metadata, pooled
 * connections, result sets and arrays. The statement, handle, metadata and pooled-connection
 * creators cast the SConnection they receive to S43Connection. Those connections come from
 * createConnection here, which passes this factory to each connection it makes. For result sets
 * and arrays it reuses the JDBC 4.2 wrapper classes.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.future.IJDBCArray;
import com.nortebex.dsi.dataengine.interfaces.future.IResultSet;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.common.SCallableStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SConnectionHandle;
import com.nortebex.jdbc.common.SDatabaseMetaData;
import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.common.SPreparedStatement;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.jdbc.interfaces.IResultSetParent;
import com.nortebex.jdbc.jdbc42.S42Array;
import com.nortebex.jdbc.jdbc42.S42ForwardResultSet;
import com.nortebex.jdbc.jdbc42.S42UpdatableForwardResultSet;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.PooledConnection;

public class JDBC43ObjectFactory extends JDBCObjectFactory {
   protected SCallableStatement createCallableStatement(String sql, IStatement parentStatement, SConnection connection, int resultSetType) throws SQLException {
      // The cast requires a connection from this factory; any other SConnection subtype throws
      // ClassCastException.
      return new S43CallableStatement(sql, parentStatement, (S43Connection)connection, resultSetType);
   }

   protected SConnection createConnection(IConnection iConnection, String url) throws SQLException {
      // The factory hands itself to the new connection as its object factory.
      return new S43Connection(iConnection, url, this);
   }

   protected SConnectionHandle createConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException {
      // Both arguments must be the JDBC 4.3 types or the casts fail.
      return new S43ConnectionHandle((S43Connection)connection, (S43PooledConnection)pooledConnection);
   }

   protected SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
      return new S43DatabaseMetadata((S43Connection)connection, logger);
   }

   protected SPreparedStatement createPreparedStatement(String sql, IStatement parentStatement, SConnection connection, int resultSetType) throws SQLException {
      return new S43PreparedStatement(sql, parentStatement, (S43Connection)connection, resultSetType);
   }

   protected PooledConnection createPooledConnection(SConnection connection) throws SQLException {
      return new S43PooledConnection((S43Connection)connection);
   }

   protected SStatement createStatement(IStatement parentStatement, SConnection connection, int resultSetType) throws SQLException {
      return new S43Statement(parentStatement, (S43Connection)connection, resultSetType);
   }

   public ResultSet newResultSet(IResultSetParent parent, IResultSet resultSet, boolean updatable, ILogger logger) throws SQLException {
      // Checked only with -ea. Without it, a null parent reaches parent.getJDBCConnection() and
      // throws NullPointerException.
      assert null != parent;

      ResultSet jdbcResultSet;
      // A parent that is not a statement gets a result set tied to its connection's DSI connection
      // instead.
      SStatement statement = parent instanceof SStatement ? (SStatement)parent : null;
      // The wrapper classes take the older IResultSet type, which the future interface extends.
      com.nortebex.dsi.dataengine.interfaces.IResultSet originalResultSet = resultSet;
      // Both the updatable and read-only paths use forward-only wrappers. Only the owner passed to
      // the constructor differs between the statement and non-statement cases.
      if (updatable) {
         if (null != statement) {
            jdbcResultSet = new S42UpdatableForwardResultSet(statement, originalResultSet, logger);
         } else {
            jdbcResultSet = new S42UpdatableForwardResultSet(parent.getJDBCConnection().getConnection(), originalResultSet, logger);
         }

         return jdbcResultSet;
      } else {
         if (null != statement) {
            jdbcResultSet = new S42ForwardResultSet(statement, originalResultSet, logger);
            return jdbcResultSet;
         } else {
            jdbcResultSet = new S42ForwardResultSet(parent.getJDBCConnection().getConnection(), originalResultSet, logger);
            return jdbcResultSet;
         }
      }
   }

   /**
    * The caller's warning listener and logger go to the array, not the connection's.
    */
   public IJDBCArray newArray(IArray arrayData, SConnection connection, IWarningListener warningListener, ILogger logger) throws SQLException {
      // The array is bound to the connection's DSI connection.
      return new S42Array(arrayData, connection.getConnection(), logger, warningListener);
   }
}
