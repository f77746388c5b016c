package com.nortebex.dsi.exceptions;

/**
 * A number does not fit the type asked for.
 */
public class NumericOverflowException extends UtilsException {
    private static final long serialVersionUID = 1L;

    /**
     * A UtilsException, so a catch of UtilsException also takes it.
     */
    public NumericOverflowException(String message) {
        super(message);
    }
}
