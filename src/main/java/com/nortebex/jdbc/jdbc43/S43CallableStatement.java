/*
 * Callable statement for JDBC 4.3 that adds identifier quoting checks. Both methods log, make sure
 * the statement is open, and then apply the quoting rules of the parent connection.
 */
package com.nortebex.jdbc.jdbc43;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc42.S42CallableStatement;
import com.nortebex.jdbc.jdbc43.utilities.QuotingUtilities;
import com.nortebex.support.LogUtilities;

import java.sql.SQLException;

public class S43CallableStatement extends S42CallableStatement {
   public S43CallableStatement(String callSql, IStatement parentStatement, S43Connection conn, int resultSetType) throws SQLException {
      super(callSql, parentStatement, conn, resultSetType);
   }

   public String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException {
      LogUtilities.logFunctionEntrance(this.getLogger(), identifier, alwaysQuote);
      // Checked before delegating, so a closed statement fails with an exception instead of
      // quoting.
      this.checkIfOpen();
      // The quoting result depends on the parent connection, so statements on different
      // connections can quote the same identifier differently.
      return QuotingUtilities.enquoteIdentifier(identifier, alwaysQuote, this.getStatement().getParentConnection());
   }

   public boolean isSimpleIdentifier(String identifier) throws SQLException {
      LogUtilities.logFunctionEntrance(this.getLogger(), identifier);
      this.checkIfOpen();
      return QuotingUtilities.isSimpleIdentifier(identifier, this.getStatement().getParentConnection());
   }
}
