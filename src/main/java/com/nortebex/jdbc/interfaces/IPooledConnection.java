package com.nortebex.jdbc.interfaces;

import javax.sql.PooledConnection;

/**
 * A pooled connection made by an IJDBCObjectFactory.
 */
public interface IPooledConnection extends PooledConnection {
}
