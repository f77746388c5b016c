/*
 * JDBC 4.3 connection that forwards request boundaries to the driver-wide JDBC semantics object,
 * passing its DSI connection. Both calls fail on a closed connection and share one per-connection
 * lock, so a begin and an end on the same connection never run at the same time. Any failure is
 * converted to an SQLException.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.dsi.core.impl.DSIDriverSingleton;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.JDBCSemantics;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.jdbc.jdbc42.S42Connection;
import com.nortebex.support.LogUtilities;

import java.sql.SQLException;

public class S43Connection extends S42Connection {
   /**
    * Serializes beginRequest and endRequest on this connection only. Calls on different
    * connections do not block each other.
    */
   private final Object m_requestLock = new Object();

   public S43Connection(IConnection dsiConnection, String url, IJDBCObjectFactory objectFactory) throws SQLException {
      super(dsiConnection, url, objectFactory);
   }

   public void beginRequest() throws SQLException {
      LogUtilities.logFunctionEntrance(this.m_logger);
      this.checkIfOpen();

      try {
         // Looked up from the driver singleton before taking the lock, so only the semantics call
         // itself is serialized.
         JDBCSemantics jdbcSemantics = this.getJDBCSemantics();
         synchronized(this.m_requestLock) {
            jdbcSemantics.beginRequest(this.getDSIConnection());
         }

      } catch (Exception e) {
         // Exceptions thrown by the semantics call, including runtime ones, reach the caller as
         // SQLException.
         throw ExceptionConverter.getInstance().toSQLException(e, this.m_warningListener, this.m_logger);
      }
   }

   public void endRequest() throws SQLException {
      LogUtilities.logFunctionEntrance(this.m_logger);
      this.checkIfOpen();

      try {
         JDBCSemantics jdbcSemantics = this.getJDBCSemantics();
         synchronized(this.m_requestLock) {
            jdbcSemantics.endRequest(this.getDSIConnection());
         }

      } catch (Exception e) {
         throw ExceptionConverter.getInstance().toSQLException(e, this.m_warningListener, this.m_logger);
      }
   }

   /**
    * Final, so subclasses cannot swap the semantics source used by the request methods.
    */
   protected final JDBCSemantics getJDBCSemantics() {
      return DSIDriverSingleton.getInstance().getJDBCSemantics();
   }
}
