package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A DSI environment: makes the driver's connections.
 */
public abstract class DSIEnvironment {
    public abstract IConnection createConnection() throws ErrorException;
}
