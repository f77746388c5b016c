package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.support.ILogger;

import java.sql.SQLException;

/**
 * The result set the object factory makes when an updatable one is asked for; it reads forward
 * only and, like its parent, does not update.
 */
public class S42UpdatableForwardResultSet extends S42ForwardResultSet {
    /**
     * Adds nothing to S42ForwardResultSet. Both constructors pass straight through, so all
     * behaviour is the parent's.
     */
    public S42UpdatableForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException {
        super(statement, resultSet, logger);
    }

    public S42UpdatableForwardResultSet(IConnection connection, IResultSet resultSet, ILogger logger) throws SQLException {
        super(connection, resultSet, logger);
    }
}
