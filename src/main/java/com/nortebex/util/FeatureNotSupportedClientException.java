package com.nortebex.util;

/**
 * A feature the server or driver does not support.
 */
public class FeatureNotSupportedClientException extends ClientException {
    private static final long serialVersionUID = 1L;

    /**
     * @param sqlStateClass SQLSTATE class ("0A"); padded with "000" to a full SQLSTATE
     * @param code          vendor error code
     */
    public FeatureNotSupportedClientException(String sqlStateClass, String message, int code) {
        // "0A" becomes "0A000". Any other length, such as a full "0A000", is used as is. A null
        // class throws NullPointerException.
        super(sqlStateClass.length() == 2 ? sqlStateClass + "000" : sqlStateClass, code, message);
    }
}
