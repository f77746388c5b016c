package com.nortebex.dsi.exceptions;

/**
 * A value of a Variant or DataWrapper cannot be made or read as asked.
 */
public class UtilsException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked and message-only; it carries no SQLSTATE or native code.
     */
    public UtilsException(String message) {
        super(message);
    }
}
