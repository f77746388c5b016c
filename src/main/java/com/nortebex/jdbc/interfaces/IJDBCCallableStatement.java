package com.nortebex.jdbc.interfaces;

import java.sql.CallableStatement;

/**
 * A callable statement made by an IJDBCObjectFactory.
 */
public interface IJDBCCallableStatement extends IJDBCPreparedStatement, CallableStatement {
}
