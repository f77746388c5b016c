package com.nortebex.jdbc.interfaces;

import java.sql.Connection;

/**
 * The Connection a pooled connection hands out. Declares no methods of its own: the handle
 * classes keep getConnection, getPooledConnection and createPreparedStatementHandle protected.
 */
public interface IConnectionHandle extends Connection {
}
