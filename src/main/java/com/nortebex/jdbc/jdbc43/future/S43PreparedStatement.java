package com.nortebex.jdbc.jdbc43.future;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.jdbc42.S42PreparedStatement;
import com.nortebex.jdbc.jdbc43.utilities.QuotingUtilities;
import com.nortebex.support.LogUtilities;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * Implementation of JDBC SPreparedStatement for JDBC 4.3
 *  @internal_specialuse auto_generated
 */
public class S43PreparedStatement extends S42PreparedStatement {

    /**
     * Initializes a new instance of the S43PreparedStatement class.
     *
     * @param statementString
     *        The query string that will be used to prepare the SPreparedStatement.
     * @param statement
     *        The IStatement that supports the creation of this S43PreparedStatement object.
     * @param connection
     *        The SConnection that supports the creation of this S43PreparedStatement object.
     * @param resultSetType
     *        An int representing the result set type.
     */
    public S43PreparedStatement(String statementString,
                                IStatement statement,
                                SConnection connection,
                                int resultSetType)throws SQLException {
        // Fixes the version to JDBC43; subclasses that need another version use the protected
        // constructor.
        super(statementString, statement, connection, resultSetType, JDBCVersion.JDBC43);
    }

	/**
	 * Initializes a new instance of the S43PreparedStatement class.
	 *
	 * @param statementString
	 *        The query string that will be used to prepare the SPreparedStatement.
	 * @param statement
	 *        The IStatement that supports the creation of this S43PreparedStatement object.
	 * @param connection
	 *        The SConnection that supports the creation of this S43PreparedStatement object.
	 * @param resultSetType
	 *        An int representing the result set type.
	 * @param version
     *		The JDBC version
	 */
	protected S43PreparedStatement(String statementString,
							       IStatement statement,
							       SConnection connection,
							       int resultSetType,
							       JDBCVersion version) throws SQLException{
		// Lets subclasses pass their own version while keeping the 4.3 quoting methods below.
		super(statementString, statement, connection, resultSetType, version);
	}

    /**
     * Delegates to QuotingUtilities with the parent connection, which supplies the quote string,
     * allowed special characters and length limit.
     */
    @Override
    public String enquoteIdentifier( String i_identifier,
                                     boolean i_alwaysQuote )
    throws SQLException
    {
        // Logs before the open check so calls on a closed statement still appear in the log.
        LogUtilities.logFunctionEntrance( getLogger(), i_identifier, i_alwaysQuote );
        // A closed statement throws here before any connection property is read.
        checkIfOpen();
        return QuotingUtilities.enquoteIdentifier( i_identifier, i_alwaysQuote,
                                                   getStatement().getParentConnection() );
    }

    @Override
    public boolean isSimpleIdentifier( String i_identifier )
    throws SQLException
    {
        // Logs before the open check so calls on a closed statement still appear in the log.
        LogUtilities.logFunctionEntrance( getLogger(), i_identifier );
        // A closed statement throws here instead of returning an answer.
        checkIfOpen();
        return QuotingUtilities.isSimpleIdentifier( i_identifier,
                                                    getStatement().getParentConnection() );
    }
}
