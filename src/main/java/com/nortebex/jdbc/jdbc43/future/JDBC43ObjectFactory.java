package com.nortebex.jdbc.jdbc43.future;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.interfaces.IDatabaseMetaData;
import com.nortebex.jdbc.interfaces.IJDBCCallableStatement;
import com.nortebex.jdbc.interfaces.IJDBCPreparedStatement;
import com.nortebex.jdbc.interfaces.IJDBCStatement;
import com.nortebex.jdbc.jdbc42.JDBC42ObjectFactory;
import com.nortebex.jdbc.jdbc43.S43Connection;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

/**
 *       Creates driver object instances for the JDBC 4.3 version of JDBC.
 * <p>
 * This class provides methods to create new driver objects.
 *       @internal_specialuse auto_generated
 */
public class JDBC43ObjectFactory extends JDBC42ObjectFactory {
	/**
	 * Creates a new instance of an JDBC CallableStatement.
	 *
	 * @param sql
	 *		The query to prepare. 
	 * @param statement
	 *        The IStatement that supports the creation of this CallableStatement object.
	 * @param connection
	 *        The SConnection that contains IStatement.
	 * @param resultSetType
	 *        An int representing the result set type; such as, ResultSet.TYPE_FORWARD_ONLY.
	 * @return A new CallableStatement object.
	 */
	@Override
	public IJDBCCallableStatement newCallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
		// The connection must be an S43Connection, which newConnection below always produces; any
		// other SConnection fails here with ClassCastException.
		return new S43CallableStatement(sql, statement, (S43Connection) connection, resultSetType);
	}

	/**
	 * Creates a new instance of an JDBC SConnection.
	 * 
	 * @param connection
	 *        The IConnection that will be used to create the SConnection.
	 * @param url
	 *		 A String containing the connections URL.
	 * @return A SConnection object that includes a connection.
	 */
	@Override
	public SConnection newConnection(IConnection connection, String url) throws SQLException {
		// Passes this factory to the connection so statements and metadata created from it come
		// from the same 4.3 factory, keeping the casts in the other methods valid.
		return new S43Connection(connection, url, this);
	}

	/**
	 * Creates a new instance of an JDBC DatabaseMetaData.
	 * 
	 * @param connection
	 * 		  The SConnection object.
	 * @param logger
	 * 		  The Logger currently in use. 
	 * @return A new databaseMetadata object.
	 */
	@Override
	public IDatabaseMetaData newDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException {
		// Same precondition as the statement factories: the connection must be an S43Connection or
		// the cast throws ClassCastException.
		return new S43DatabaseMetadata((S43Connection) connection, logger);
	}

	/**
	 * Creates a new instance of an JDBC PreparedStatement.
	 *
	 * @param sql
	 * 		  The query to prepare
	 * @param statement
	 * 		  The IStatement that supports the creation of this PreparedStatement object
	 * @param connection
	 * 		  The SConnection that supports the creation of this PreparedStatement object
	 * @param resultSetType
	 * 		  An int representing the result set type; such as ResultSet.TYPE_FORWARD_ONLY
	 * @return A new PreparedStatement Object.
	 */
	@Override
	public IJDBCPreparedStatement newPreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType) throws SQLException {
		// The connection must be an S43Connection; this holds when it came from newConnection in
		// this factory.
		return new S43PreparedStatement(sql, statement, (S43Connection) connection, resultSetType);
	}

	/**
	 * Creates a new instance of an JDBC Statement.
	 * 
	 * @param statement
	 * 		  The IStatement that will be used to create this Statement.
	 * @param connection
	 * 		  The SConnection that contains IStatement.
	 * @param resultSetType
	 * 		  The result set type to use.
	 * @return A new Statement Object.
	 */
	@Override
	public IJDBCStatement newStatement(IStatement statement, SConnection connection, int resultSetType) throws SQLException {
		// The connection must be an S43Connection; a connection built by another version's factory
		// fails this cast.
		return new S43Statement(statement, (S43Connection) connection, resultSetType);
	}
}
