package com.nortebex.jdbc.interfaces;

import java.sql.Statement;

/**
 * A statement made by an IJDBCObjectFactory.
 */
public interface IJDBCStatement extends Statement {
}
