package com.nortebex.core;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.security.TLSMode;
import com.nortebex.security.VerticaHostnameVerifier;
import com.nortebex.support.LogLevel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Default Connection Property (and other default) values for JDBC.
 */
public final class VConnectionPropertyValue
{
    /**
     * Default Address Family Preference
     */
    public static final AddressFamilyPreference DEFAULT_PREFERRED_ADDRESS_FAMILY = AddressFamilyPreference.None;

    /**
     * Default Log Level for JDBC logging
     */
    public static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.OFF;

    /**
     * Default TLSMode for connections
     */
    public static final TLSMode DEFAULT_TLSMODE = TLSMode.PREFER;

    /**
     * Default Login Network Timeout for Vertica
     */
    public static final int DEFAULT_LOGIN_NETWORK_TIMEOUT = 0; // Seconds

    /**
     * Default Login Node Timeout for Vertica
     */
    public static final int DEFAULT_LOGIN_NODE_TIMEOUT = 0; // Seconds

    /**
     * Default Login Timeout for Vertica
     */
    public static final int DEFAULT_LOGIN_TIMEOUT = 0; // Seconds

    /**
     * Default Maximum Pooled Connection Uses
     */
    public static final int DEFAULT_MAX_POOLED_CONNECTION_USES = 1000;

    /**
     * Default Max Pooled Connections
     */
    public static final int DEFAULT_MAX_POOLED_CONNECTIONS = 20;

    /**
     * Default Max Pooled Connections per node
     */
    public static final int DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE = 5;

    /**
     * Default Metadata Cache Lifetime (in Seconds)
     */
    public static final int DEFAULT_METADATA_CACHE_LIFETIME = 300;

    /**
     * Default Network Buffer Size
     */
    public static final int DEFAULT_NETWORK_BUFFER_SIZE = 8192; // Bytes

    /**
     * Default NetworkTimeout for Vertica network connections (in Seconds)
     */
    public static final int DEFAULT_NETWORK_TIMEOUT = 0;

    /**
     * Time in seconds before retrying the connection node in the backup host list
     */
    public static final int DEFAULT_NODE_DOWN_WAIT_TIME = 60; // Seconds

    /**
     * Default Port Number for Vertica connection
     */
    public static final int DEFAULT_PORT = 5433;

    /**
     * Default Result Buffer Size
     */
    public static final int DEFAULT_RESULT_BUFFER_SIZE = 8192; // Bytes

    /**
     * Default TransactionIsolationLevel for Vertica connection
     */
    public static final int DEFAULT_TXN_ISOLATION = 2; // TRANSACTION_READ_COMMITTED == 2

    /**
     * The default backup server node list for Vertica connections
     */
    public static final String DEFAULT_BACKUP_SERVER_NODE = "";

    /**
     * Default connection SQL connection property value for JDBC connections
     */
    public static final String DEFAULT_CONNECT_SQL = "";

    /**
     * Default Host Name Verifier for Vertica connections
     */
    public static final String DEFAULT_HOST_NAME_VERIFIER = VerticaHostnameVerifier.class.getName();

    /**
     * Default JAAS config name for Kerberos
     */
    public static final String DEFAULT_JAAS_CONFIG_NAME = "verticajdbc";

    /**
     * Default Key Store Password
     */
    public static final String DEFAULT_KEYSTORE_PASSWORD = "";

    /**
     * Default Key Store Path
     */
    public static final String DEFAULT_KEYSTORE_PATH = "";

    /**
     * Default Host Name for Kerberos connections
     */
    public static final String DEFAULT_KRB_HOST_NAME = "";

    /**
     * Default Service Name for Kerberos connections
     */
    public static final String DEFAULT_KRB_SERVICE_NAME = "vertica";

    /**
     * Default Locale for Vertica connections
     */
    public static final String DEFAULT_LOCALE = "en_US@collation=binary";

    /*
     * The default NameSpace for Logging.
     */
    public static final String DEFAULT_LOG_NS = "com.nortebex";
    /*
     * The default Log Directory for Logging.
     */
    public static final String DEFAULT_LOG_PATH = "";

    /**
     * The default access token for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_ACCESS_TOKEN = "";

    /**
     * The default Client ID for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_CLIENT_ID = "";

    /**
     * The default Client Secret for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_CLIENT_SECRET = "";

    /**
     * The default Discovery URL for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_DISCOVERY_URL = "";
    /**
     * The default JSON string for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_JSON_CONFIG= "";

    /**
     * The default Refresh Token for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_REFRESH_TOKEN = "";
    /**
     * The default Scope for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_SCOPE = "";

    /**
     * Default Token URL for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_TOKEN_URL = "";

     /**
     * Default SSLTrustStorePassword Password to the trust store.
     */
    public static final String DEFAULT_OAUTH_TRUSTSTORE_PASSWORD = "";

    /**
     * Default truststore Path for vertica OAuth connection.
     */
    public static final String DEFAULT_OAUTH_TRUSTSTORE_PATH = "";

    /**
     * Default authentication method for Vertica connections.
     */
    public static final String DEFAULT_AUTH_METHOD = "";

    /**
     * Default Password for Vertica connections.
     */
    public static final String DEFAULT_PASSWORD = "";

    /**
     * Default Search Path for Vertica connections.
     */
    public static final String DEFAULT_SEARCH_PATH = "";
    /**
     * Default Session Timezone for Vertica connections
     */
    public static final String DEFAULT_SESSION_TIMEZONE = "";

    /**
     * Default Socket Factory for network connections
     */
    public static final String DEFAULT_SOCKET_FACTORY_NAME = "";
    /**
     * Default SSL Socket Factory for TLS connections.
     */
    public static final String DEFAULT_SSL_SOCKET_FACTORY_NAME = "";

    /**
     * Default SSLTrustStorePassword Password of the server certificate
     */
    public static final String DEFAULT_TRUSTSTORE_PASSWORD = "";

    /**
     * Default SSLTrustStore Path to the server certificate
     */
    public static final String DEFAULT_TRUSTSTORE_PATH = "";

    /**
     * Default User Name for Vertica connections.
     */
    public static final String DEFAULT_USER = "";

    /**
     * Default Workload for Vertica connections.
     */
    public static final String DEFAULT_WORKLOAD = "";

    /**
     * Whether to use the timezone value of the Timestamp object when
     * rendering Timestamp parameters.
     */
    public static final boolean DEFAULT_ADD_TZ_TO_TIMESTAMP_PARAMETERS = false;

    /**
     * If true, each statement inside the connection will be
     * commit/rollback by default.
     */

    public static final boolean DEFAULT_AUTOCOMMIT = true;

    /**
     * Enables / Disables BiDirectional Streaming for Copy Sinks. Use this connection property
     * with copies from streams. If the streams contain strings with non-ASCII characters
     * then you must enable this property, and specify the correct string codepage in the copy
     * sink connection properties.
     */
    public static final boolean DEFAULT_BI_DIRECT = false;

    /**
     * Setting this to false, returns all STRING data as VARBINARY columns,
     * and performs byte[] to UTF8 conversion/decode for those columns only.
     */
    public static final boolean DEFAULT_BI_STRING = true;

    /**
     * Enables BinaryTransfer Protocol for Stream.
     */
    public static final boolean DEFAULT_BINARY_TRANSFER = true;

    /**
     * Enables / Disabled client load balancing
     */
    public static final boolean DEFAULT_CONNECTION_LOAD_BALANCE = false;

    /**
     * Disables usage of COPY LOCAL statements
     */
    public static final boolean DEFAULT_DISABLE_COPY_LOCAL = false;

    /**
     * Enables / Disables directed query (Routable Queries).
     */
    public static final boolean DEFAULT_ENABLE_ROUTABLE_QUERIES = false;

    /**
     * Indicate that JDBC will fail the Sink plan for multinode.
     */
    public static final boolean DEFAULT_FAIL_ON_MULTINODE_PLANS = true;

    /**
     * If set to false the driver will use a single active statement per
     * connection, otherwise it will use multiple active statements.
     */
    public static final boolean DEFAULT_MULTIPLE_ACTIVE_RESULT_SETS = false;

    /**
     * If this property is set to true, the driver will pass OAuth connection strings
     * to the server using the existing "password" flow, instead of setting the
     * isOAuth flag during setup.
     */
    public static final boolean DEFAULT_OAUTH_BACKWARD_COMPATIBILITY = false;

    /**
     * Connection property to default a connection to read-only mode.
     */
    public static final boolean DEFAULT_READ_ONLY = false;

    /**
     * Whether to request complex types from the server.
     */
    public static final boolean DEFAULT_REQUEST_COMPLEX_TYPES = true;

    /**
     * Specifies whether the command that transfers the session state
     * to the backup host gets eagerly executed.
     */
    public static final boolean DEFAULT_SESSION_TRANSFER_SUPPORT = true;

    /**
     * Causes the driver to avoid Extended Protocol and only issue queries with Simple Protocol.
     */
    public static final boolean DEFAULT_SIMPLE_QUERIES_ONLY = false;
    /**
    * Enables / Disables the jdbc driver hint for vertica batch inserter
    */
    public static final boolean DEFAULT_STREAMING_BATCH_INSERT = false;

    /**
     * Reports all catalogs with JDBC metadata queries. Can cause poor catalog metadata call performance.
     */
    public static final boolean DEFAULT_STRICT_CATALOG_FILTERING = false;

    /**
     * Reports catalogs with 3 part naming (DB.schema.table) instead of 2 part naming (schema.table).
     */
    public static final boolean DEFAULT_THREE_PART_NAMING = true;

    /**
     * Prebuilt values for the bidirectional streaming property, holding the strings "1" and "0".
     * Both are final with no initializer, so the static block must assign each exactly once on
     * every path that completes normally.
     */
    public static final Variant BI_DIRECT_TRUE_VARIANT, BI_DIRECT_FALSE_VARIANT;
    static
    {
        // The try exists only because the Variant constructor declares the checked UtilsException.
        try {
            BI_DIRECT_TRUE_VARIANT = new Variant(0, "1");
            BI_DIRECT_FALSE_VARIANT = new Variant(0, "0");
        } catch (UtilsException e) {
            // A static initializer cannot throw checked exceptions. A failure here surfaces as
            // ExceptionInInitializerError on first use of this class and as NoClassDefFoundError
            // on later uses, and the rethrow keeps both finals definitely assigned.
            throw new RuntimeException(e);  //convert to unchecked exception
        }

    }


    /*
     * These values are reserved for use as valid values
     * for various connection properties.
     */
    public static final String TRUE = "true";
    /**
     * FALSE.
     */
    public static final String FALSE = "false";
    /**
     * LOG_LEVEL_OFF.
     */
    public static final String LOG_LEVEL_OFF = "off";
    /**
     * LOG_LEVEL_ERROR.
     */
    public static final String LOG_LEVEL_ERROR = "error";
    /**
     * LOG_LEVEL_WARNING.
     */
    public static final String LOG_LEVEL_WARNING = "warning";
    /**
     * LOG_LEVEL_INFO.
     */
    public static final String LOG_LEVEL_INFO = "info";
    /**
     * LOG_LEVEL_DEBUG.
     */
    public static final String LOG_LEVEL_DEBUG = "debug";

    /**
     * LOG_LEVEL_TRACE.
     */
    public static final String LOG_LEVEL_TRACE = "trace";


    // A set of namespaces for logging Vertica JDBC.
    // There are super sets of the namespace and therefore super sets of
    // category names.

    /**
     * LOG_NS_IO - IO Logging namespace
     */
    public static final String LOG_NS_IO = "com.nortebex.io";

    /**
     * LOG_NS_CORE - CORE Logging namespace
     */
    public static final String LOG_NS_CORE = "com.nortebex.core";

    /**
     * LOG_NS_JDBC - JDBC Logging namespace
     */
    public static final String LOG_NS_JDBC = "com.nortebex.jdbc";

    /**
     * LOG_NS_KV - KV Logging namespace
     */
    public static final String LOG_NS_KV = "com.nortebex.jdbc.kv";

    /**
     * LOG_NS_ALL -  Logging all namespaces
     */
    public static final String LOG_NS_ALL = "com.nortebex";

    /**
     * Transaction Isolation Level Enumeration
     */
    public enum TransactionIsolationLevel {
        // The following constants are extracted from Connection
        // We add a new value TXN_SERVER_DEFAULT to indicate that the value should be read from the server.
        /** extracted from {@link Connection#TRANSACTION_SERIALIZABLE}. */
        TXN_SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE),
        /** extracted from {@link Connection#TRANSACTION_READ_COMMITTED}. */
        TXN_READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
        /** Level 0: the level is left to the server. */
        TXN_SERVER_DEFAULT(0);

        /**
         * Transaction Isolation Level
         */
        int level;

        /**
         * @param level Transaction Isolation Level
         */
        TransactionIsolationLevel(int level)
        {
            // The number is stored as given, with no range check.
            this.level = level;
        }

        /**
         * Renders the numeric JDBC level, not the constant name, so TXN_READ_COMMITTED prints "2",
         * matching DEFAULT_TXN_ISOLATION, and TXN_SERIALIZABLE prints "8".
         */
        @Override
        public String toString() {
            return String.valueOf(level);
        }

        /**
         * Lists the levels as numeric strings in declaration order, giving ["8", "2", "0"]. The 0
         * is the same number as Connection.TRANSACTION_NONE, so raw integers cannot tell the two
         * apart.
         */
        public static List<String> stringValues() {
            List<String> r = new ArrayList<>();
            for (TransactionIsolationLevel l : values()) {
                r.add(l.toString());
            }
            return r;
        }
    }

    /**
     * The constant names are what users write in the property, matched without regard to case;
     * None leaves the address family order unconstrained.
     */
    public enum AddressFamilyPreference {
        /* try either IPv4 or IPv6 */
        None,
        /* try IPv4 first, then IPv6 */
        IPv4,
        /* try IPv6 first, then IPv4 */
        IPv6;

        /**
         * Compares against the constant names ignoring case, so "ipv6" and "IPV6" both give IPv6.
         * Unknown, empty or null text falls back to None and never throws, since
         * equalsIgnoreCase(null) is false. Package-private, so only code in com.nortebex.core can
         * call it.
         */
        static AddressFamilyPreference fromString(String text) {
            for (AddressFamilyPreference preference : AddressFamilyPreference.values()) {
                if (preference.toString().equalsIgnoreCase(text)) {
                    return preference;
                }
            }
            return None;
        }

        /**
         * Returns the lowercase names in declaration order, ["none", "ipv4", "ipv6"], each of
         * which maps back to its constant through fromString because matching ignores case.
         */
        public static List<String> stringValues() {
            List<String> r = new ArrayList<>();
            for (AddressFamilyPreference f : values()) {
                r.add(f.toString().toLowerCase());
            }
            return r;
        }
    }
}
