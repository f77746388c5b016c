package com.nortebex.core;

import com.nortebex.dsi.ProductVersion;
import com.nortebex.dsi.core.impl.DSIDriver;
import com.nortebex.support.exceptions.GeneralException;

/**
 * The DSI driver of the database server: makes VEnvironments, which make VConnections.
 */
public class VDriver extends DSIDriver {

    /** The driver's version, sent to the server as client_version. */
    public static final String DRIVER_VERSION = ProductVersion.VER_PRODUCTVERSION;

    /** The DBMS name the driver reports. */
    public static final String SERVER_PRODUCT_NAME = "Column Store Database";

    /** Builds the driver's message-key exceptions. */
    public static final ExceptionBuilder s_vExceptionBuilder = new ExceptionBuilder();

    public VDriver() {
    }

    @Override
    public VEnvironment createEnvironment() {
        // Each call makes a new environment; the driver keeps no reference to it.
        return new VEnvironment();
    }

    /** Makes exceptions that carry a message key and its parameters (component 101). */
    public static final class ExceptionBuilder {
        /**
         * Private: the builder is used through the shared s_vExceptionBuilder.
         */
        private ExceptionBuilder() {
        }

        /**
         * The params fill the message's placeholders in order; 101 is the same component number
         * VQueryExecutor gives its own copy errors.
         */
        public GeneralException createGeneralException(String key, String... params) {
            return new GeneralException(101, key, params);
        }
    }
}
