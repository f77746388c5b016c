package com.nortebex.jdbc.interfaces;

import java.sql.PreparedStatement;

/**
 * A prepared statement made by an IJDBCObjectFactory.
 */
public interface IJDBCPreparedStatement extends IJDBCStatement, PreparedStatement {
}
