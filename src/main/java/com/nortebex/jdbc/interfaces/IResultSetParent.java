package com.nortebex.jdbc.interfaces;

import com.nortebex.jdbc.common.SConnection;

/**
 * The owner of a result set (a statement or the database metadata).
 */
public interface IResultSetParent {
    /**
     * For a parent that is not a statement, result sets bind to this connection's DSI connection.
     */
    SConnection getJDBCConnection();
}
