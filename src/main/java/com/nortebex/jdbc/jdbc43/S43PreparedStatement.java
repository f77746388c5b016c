/*
 * Prepared statement for JDBC 4.3 that marks itself as JDBC 4.3 and adds identifier quoting. Each
 * method checks that the statement is open and then applies the parent connection's quoting rules.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc42.S42PreparedStatement;
import com.nortebex.jdbc.jdbc43.utilities.QuotingUtilities;
import com.nortebex.support.LogUtilities;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

public class S43PreparedStatement extends S42PreparedStatement {
   public S43PreparedStatement(String sql, IStatement parentStatement, S43Connection connection, int resultSetType) throws SQLException {
      super(sql, parentStatement, connection, resultSetType);
      // Assigned after super() returns, so during the parent constructor the field still holds
      // whatever the parent set.
      this.m_jdbcVersion = JDBCVersion.JDBC43;
   }

   public String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException {
      LogUtilities.logFunctionEntrance(this.getLogger(), identifier, alwaysQuote);
      // A closed statement raises an exception here instead of quoting.
      this.checkIfOpen();
      return QuotingUtilities.enquoteIdentifier(identifier, alwaysQuote, this.getStatement().getParentConnection());
   }

   public boolean isSimpleIdentifier(String identifier) throws SQLException {
      LogUtilities.logFunctionEntrance(this.getLogger(), identifier);
      this.checkIfOpen();
      return QuotingUtilities.isSimpleIdentifier(identifier, this.getStatement().getParentConnection());
   }
}
