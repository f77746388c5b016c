package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.interfaces.JDBCSemantics;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A DSI driver: makes environments, which make connections.
 */
public abstract class DSIDriver {
    /**
     * One instance per driver, returned on every call.
     */
    private final JDBCSemantics m_jdbcSemantics = new JDBCSemantics() {
    };

    public abstract DSIEnvironment createEnvironment() throws ErrorException;

    /** The request life-cycle hooks; these keep the interface's defaults (no-ops). */
    public JDBCSemantics getJDBCSemantics() {
        return m_jdbcSemantics;
    }
}
