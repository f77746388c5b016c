package com.nortebex.dsi.exceptions;

/**
 * A value could not be converted to the Java type a getter asks for.
 */
public class ConversionFailed extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * cause is null when the text did not match the expected form at all.
     */
    public ConversionFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
