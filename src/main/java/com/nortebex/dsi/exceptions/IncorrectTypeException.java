package com.nortebex.dsi.exceptions;

/**
 * A value does not have, or cannot be converted to, the type asked for.
 */
public class IncorrectTypeException extends UtilsException {
    private static final long serialVersionUID = 1L;

    /**
     * A UtilsException, so a catch of UtilsException also takes it.
     */
    public IncorrectTypeException(String message) {
        super(message);
    }
}
