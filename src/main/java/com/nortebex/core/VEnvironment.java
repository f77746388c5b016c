/*
 * Makes a new VConnection bound to this environment each time the DSI layer asks for a connection.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSIEnvironment;
import com.nortebex.support.exceptions.ErrorException;

/**
 * The driver's DSI environment: makes VConnections.
 */
public class VEnvironment extends DSIEnvironment {

    @Override
    public VConnection createConnection() throws ErrorException {
        return new VConnection(this);
    }
}
