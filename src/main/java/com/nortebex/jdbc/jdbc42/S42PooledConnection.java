/*
 * Wraps an SConnection as a JDBC 4.2 pooled connection, adding nothing beyond SPooledConnection.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;

/**
 * Pooled connection for JDBC 4.2 connections.
 */
public class S42PooledConnection extends SPooledConnection {

    /**
     * Passes the connection unchanged to the superclass constructor.
     */
    public S42PooledConnection(SConnection connection) {
        super(connection);
    }
}
