package com.nortebex.util;

import com.nortebex.support.exceptions.DiagState;

/**
 * SQL cannot run because the connection still streams a large result set (one larger than
 * resultbuffersize) that was not read to its end or closed.
 */
public class LRSException extends ClientException {
    private static final long serialVersionUID = 1L;

    public LRSException(String sql, long resultBufferSize) {
        // DIAG_FUNC_SQNCE_ERR gives HY010: the call is out of order rather than wrong in itself.
        super(DiagState.DIAG_FUNC_SQNCE_ERR,
                "Cannot execute \"" + sql + "\": the connection is still reading a result set larger than"
                + " resultbuffersize (" + resultBufferSize + " bytes); read it to the end or close it first.",
                null);
    }
}
