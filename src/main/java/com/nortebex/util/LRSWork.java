package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Work queued until the large result set that occupies the connection is done.
 */
public interface LRSWork {
    /**
     * Runs the queued work; a failure is reported as ErrorException.
     */
    void execute() throws ErrorException;
}
