package com.nortebex.jdbc.common;

import com.nortebex.jdbc.interfaces.IDatabaseMetaData;
import com.nortebex.jdbc.interfaces.IResultSetParent;
import com.nortebex.support.ILogger;

import java.sql.DatabaseMetaData;

/**
 * Base of the database metadata classes: the connection they describe, which also owns the
 * result sets of the catalog calls.
 */
public abstract class SDatabaseMetaData implements DatabaseMetaData, IDatabaseMetaData, IResultSetParent {
    protected final SConnection m_connection;
    protected final ILogger m_logger;

    /**
     * The logger comes from the caller, not from the connection, so the two need not write to the
     * same log.
     */
    protected SDatabaseMetaData(SConnection connection, ILogger logger) {
        m_connection = connection;
        m_logger = logger;
    }

    public SConnection getJDBCConnection() {
        return m_connection;
    }
}
