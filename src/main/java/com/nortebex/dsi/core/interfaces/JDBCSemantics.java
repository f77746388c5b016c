package com.nortebex.dsi.core.interfaces;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Interface used to define methods required for implementing the JDBC request life-cycle,
 * specifically methods that are called by the driver when a connection begins and ends a request.
 */
public interface JDBCSemantics {

  /**
   * Default hook run when a connection begins a request; drivers needing per-request setup
   * override it.
   */
  default void beginRequest(IConnection connection) throws ErrorException {
      // No-op by default.
  }

  /**
   * Counterpart of beginRequest, run when the connection ends the request; does nothing unless
   * overridden.
   */
  default void endRequest(IConnection connection) throws ErrorException {
      // No-op by default.
  }
}
