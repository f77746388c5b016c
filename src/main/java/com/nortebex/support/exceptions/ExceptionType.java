package com.nortebex.support.exceptions;

/**
 * Which java.sql exception ExceptionConverter makes from a SQLSTATE. DEFAULT picks it from the
 * SQLSTATE class.
 */
public enum ExceptionType {
    /**
     * The only value; the SQLSTATE alone chooses the exception class.
     */
    DEFAULT
}
