package com.nortebex.jdbc.common;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.interfaces.IJDBCCallableStatement;
import com.nortebex.utilities.JDBCVersion;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * A callable statement: a prepared statement whose IN parameters are set by index.
 */
public abstract class SCallableStatement extends SPreparedStatement implements CallableStatement, IJDBCCallableStatement {
    /**
     * Preparation happens in the SPreparedStatement constructor, so SQL the server rejects fails
     * here and no callable statement is made.
     */
    protected SCallableStatement(String sql, IStatement statement, SConnection connection, int resultSetType, JDBCVersion version) throws SQLException {
        super(sql, statement, connection, resultSetType, version);
    }
}
