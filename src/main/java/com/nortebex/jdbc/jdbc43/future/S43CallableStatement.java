package com.nortebex.jdbc.jdbc43.future;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.jdbc42.S42CallableStatement;
import com.nortebex.jdbc.jdbc43.utilities.QuotingUtilities;
import com.nortebex.support.LogUtilities;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * Implementation of JDBC SCallableStatement for JDBC 4.3
 */
public class S43CallableStatement extends S42CallableStatement {
	
	/**
	 * Initializes a new instance of the S43CallableStatement class.
	 *
	 * @param callString
	 *        The ODBC escape sequence to call a database procedure or function.
	 * @param statement
	 *        The IStatement that supports the creation of this S43CallableStatement object.
	 * @param connection
	 *        The SConnection that supports the creation of this S43CallableStatement object.
	 * @param resultSetType
	 *        An int representing the result set type.
	 */
	public S43CallableStatement(String callString,
                                         IStatement statement,
										 SConnection connection,
										 int resultSetType) throws SQLException{
		// Fixes the version to JDBC43; subclasses that need another version use the protected
		// constructor instead.
		super(callString, statement, connection, resultSetType, JDBCVersion.JDBC43);
	}

	/**
	 * Initializes a new instance of the S43CallableStatement class.
	 *
	 * @param callString
	 *        The ODBC escape sequence to call a database procedure or function.
	 * @param statement
	 *        The IStatement that supports the creation of this S43CallableStatement object.
	 * @param connection
	 *        The SConnection that supports the creation of this S43CallableStatement object.
	 * @param resultSetType
	 *        An int representing the result set type.
     * @param version
     *        The JDBC version.
	 */
	protected S43CallableStatement(String callString,
									IStatement statement,
									SConnection connection,
									int resultSetType,
									JDBCVersion version) throws SQLException{
		// Lets subclasses pass their own version while keeping the 4.3 quoting methods below.
		super(callString, statement, connection, resultSetType, version);
	}

    /**
     * The quoting rules come from the parent connection's properties, so results can differ
     * between data sources.
     */
    @Override
    public String enquoteIdentifier( String i_identifier,
                                     boolean i_alwaysQuote )
    throws SQLException
    {
        // Logs before the open check so calls on a closed statement still appear in the log.
        LogUtilities.logFunctionEntrance( getLogger(), i_identifier, i_alwaysQuote );
        // Throws on a closed statement before the connection properties are read.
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
