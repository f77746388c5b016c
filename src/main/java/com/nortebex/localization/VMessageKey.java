package com.nortebex.localization;

/**
 * Keys of the driver's messages. Each name is a key of
 * com/nortebex/localization/messages.properties, whose text takes the parameters {0}, {1}, ...
 */
public enum VMessageKey {
    /** {0} host, {1} port, {2} reason */
    ERROR_CONNECTION_FAILED,
    /** {0} property name, {1} value */
    ERROR_ILLEGAL_PARAM_VALUE,
    /** {0} user */
    WARNING_PW_EXPIRING,
    /** {0} requested authentication type */
    ERROR_AUTH_FAILED_BAD_ALGO,
    /**
     * Each constant's name is the key looked up in messages.properties, so renaming one means
     * renaming its key in that file too.
     */
    ERROR_AUTH_FAILED_KRB5,
    ERROR_AUTH_FAILED_PW_EXPIRED,
    ERROR_SSL_STARTUP_FAILED,
    /** {0} reason */
    ERROR_AUTH_FAILED_GSS,
    /** {0} JAAS configuration name, {1} reason */
    ERROR_AUTH_FAILED_TO_READ_JAAS_CONFIG,
    /** {0} JAAS configuration name, {1} reason */
    ERROR_AUTH_FAILED_JAAS,
    /** {0} the I/O error */
    NETWORK_ERROR_GENERAL,
    /** {0} message type */
    PROTOCOL_ERROR_UNEXPECTED_TYPE,
    /** {0} message type */
    PROTOCOL_ERROR_UNKNOWN_TYPE,
    ERROR_CONNECTION_CLOSED,
    ERROR_NO_UTF8,
    ERROR_STREAMING_BATCH_INSERT_INTERRUPTED
}
