package com.nortebex.jdbc.jdbc43.future;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.jdbc42.S42Statement;
import com.nortebex.jdbc.jdbc43.utilities.QuotingUtilities;
import com.nortebex.support.LogUtilities;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * Implementation of JDBC SStatement for JDBC 4.3
 *  @internal_specialuse auto_generated
 */
public class S43Statement extends S42Statement{

	/**
     * Initializes a new instance of the S43Statement class.
     *
     * @param statement
     *        The IStatement that supports the creation of this S43Statement object.
     * @param connection
     *        The SConnection that supports the creation of this S43Statement object.
     * @param resultSetType
     *        An int representing the result set type.
     */
	public S43Statement(
            IStatement statement,
            SConnection connection,
            int resultSetType) throws SQLException{
		// Fixes the version to JDBC43; subclasses that need another version use the protected
		// constructor.
		super(statement, connection, resultSetType, JDBCVersion.JDBC43);
	}

    /**
     * Initializes a new instance of the S43Statement class.
     *
     * @param statement
     *        The IStatement that supports the creation of this S43Statement object.
     * @param connection
     *        The SConnection that supports the creation of this S43Statement object.
     * @param resultSetType
     *        An int representing the result set type.
     * @param version
     *        The JDBC version
     */
    protected S43Statement(
            IStatement statement,
            SConnection connection,
            int resultSetType,
            JDBCVersion version) throws SQLException {
        // Lets subclasses pass their own version while keeping the 4.3 quoting methods below.
        super(statement, connection, resultSetType, version);
    }

    @Override
    public String enquoteIdentifier( String i_identifier,
                                     boolean i_alwaysQuote )
    throws SQLException
    {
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
        LogUtilities.logFunctionEntrance( getLogger(), i_identifier );
        // A closed statement throws here instead of returning an answer.
        checkIfOpen();
        return QuotingUtilities.isSimpleIdentifier( i_identifier,
                                                    getStatement().getParentConnection() );
    }
}
