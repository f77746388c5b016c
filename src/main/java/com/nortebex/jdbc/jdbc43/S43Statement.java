/*
 * Plain statement for JDBC 4.3 that marks itself as JDBC 4.3 and adds identifier quoting. Each
 * method logs, fails on a closed statement, and uses the quoting rules of the parent connection.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc42.S42Statement;
import com.nortebex.jdbc.jdbc43.utilities.QuotingUtilities;
import com.nortebex.support.LogUtilities;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

public class S43Statement extends S42Statement {
   public S43Statement(IStatement dsiStatement, S43Connection conn, int resultSetType) throws SQLException {
      super(dsiStatement, conn, resultSetType);
      // Set after the parent constructor runs, so code inside super() sees the parent's version
      // value.
      this.m_jdbcVersion = JDBCVersion.JDBC43;
   }

   public String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException {
      LogUtilities.logFunctionEntrance(this.getLogger(), identifier, alwaysQuote);
      this.checkIfOpen();
      // Quoting depends on the parent connection, not on this statement.
      return QuotingUtilities.enquoteIdentifier(identifier, alwaysQuote, this.getStatement().getParentConnection());
   }

   public boolean isSimpleIdentifier(String identifier) throws SQLException {
      LogUtilities.logFunctionEntrance(this.getLogger(), identifier);
      this.checkIfOpen();
      return QuotingUtilities.isSimpleIdentifier(identifier, this.getStatement().getParentConnection());
   }
}
