package com.nortebex.jdbc.interfaces;

import java.sql.DatabaseMetaData;

/**
 * Database metadata made by an IJDBCObjectFactory.
 */
public interface IDatabaseMetaData extends DatabaseMetaData {
}
