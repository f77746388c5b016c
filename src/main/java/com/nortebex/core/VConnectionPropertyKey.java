package com.nortebex.core;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.security.TLSMode;
import com.nortebex.support.exceptions.GeneralException;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/*
 * Holds a set of known keys for Vertica-specific properties that can be used to configure the
 * driver.
 */
public final class VConnectionPropertyKey {

    public static final String DATABASE = "database";
    public static final String HOST = "host";
    public static final String PASSWORD = "password";
    public static final String PORT = "port";
    public static final String USER = "user";

    /*
     * When set true, Timestamp parameters bound with a Calendar include the Calendar's time zone
     * in the value sent to the server.
     */
    public static final String ADD_TZ_TO_TIMESTAMP_PARAMETERS = "addtztotimestampparameters";
    /*
     * Should the connection use autocommit mode when created.
     */
    public static final String AUTOCOMMIT = "autocommit";
    /* A comma-separated list of host:port pairs to use if the primary is unavailable */
    public static final String BACKUP_SERVER_NODE = "backupservernode";

    /*
     * Should the connection use the binary wire protocol when transferring data that has
     * a binary and a string representation.
     */
    public static final String BINARY_TRANSFER = "binarytransfer";

    /*
     * Whether batch insert data is written directly to the ROS. Deprecated.
     */
    public static final String BI_DIRECT = "directbatchinsert";
    public static final String BI_STRING = "stringbatchinsert";

    /*
     * Should the driver attempt to let the connection load balance among its candidate hosts.
     * Defaults to false.
     */
    public static final String CONNECTON_LOAD_BALANCE = "connectionloadbalance";

    /*
     * A SQL statement to be executed after initially connecting to a Vertica server.
     */
    public static final String CONN_SETTINGS = "connsettings";

    /*
     * Disable the use of file-based COPY LOCAL.
     */
    public static final String DISABLE_COPY_LOCAL = "disablecopylocal";

    /*
     * User defined hostname verifer
     */
    public static final String HOST_NAME_VERIFIER = "hostnameverifier";

    /*
     * When authenticating with GSS, what JAAS configuration is to be used.
     */
    public static final String JAAS_CONFIG_NAME = "jaasconfigname";

    /*
     * When performing SSL/TLS with client certificate authentication, what password is needed for
     * the keystore file.
     */
    public static final String KEYSTORE_PASSWORD = "keystorepassword";

    /*
     * When performing SSL/TLS, what is the path to the keystore file containing client side
     * certificates.
     */
    public static final String KEYSTORE_PATH = "keystorepath";

    /*
     * When authenticating with Kerberos, what host should be used to resolve the host portion of
     * the server's principal name.
     */
    public static final String KRB_HOST_NAME = "kerberoshostname";

    /*
     * When authenticating with Kerberos, what service should be used for the service portion of the
     * kerberos principal. Default is vertica.
     */
    public static final String KRB_SERVICE_NAME = "kerberosservicename";

    /*
     * The ICU locale to use for this session.
     */
    public static final String LOCALE = "locale";

    /*
     * The amount of detail to include in log messages for this connection.
     */
    public static final String LOG_LEVEL = "loglevel";

    /*
     * Packages that shall be logged at the specified log level.
     */
    public static final String LOG_NAMESPACE = "lognamespace";

    /*
     * The directory to store the log file in.
     */
    public static final String LOG_PATH = "logpath";

    /*
     * The amount of time to wait spend trying to create the network socket for a single host in the
     * failover list
     */
    public static final String LOGIN_NETWORK_TIMEOUT = "loginnetworktimeout";

    /*
     * During failover, the amount of time a single host in the failover list may spend attempting
     * to manually login
     */
    public static final String LOGIN_NODE_TIMEOUT = "loginnodetimeout";

    /*
     * The amount of time to wait to create connection
     */
    public static final String LOGIN_TIMEOUT = "logintimeout";

    /*
     * Specifies whether the server may cache query result sets, so that multiple result sets can
     * be open on the same connection.
     */
    public static final String MULTIPLE_ACTIVE_RESULT_SETS = "mars";

    /*
     * How much data, in bytes, to accumulate in a client side buffer before sending to the
     * daemon. The default is 8K.
     */
    public static final String NETWORK_BUFFER_SIZE = "networkbuffersize";

    /*
     * The number of milliseconds a connection can be idle before it is terminated.
     */
    public static final String NETWORK_TIMEOUT = "networktimeout";

    /*
     * An existing oauth access token to authenticate against the server for authenticate flows
     * not supported by the driver.
     */
    public static final String OAUTH_ACCESS_TOKEN = "oauthaccesstoken";

    /*
     * OAuth backward compatibility mode; only supports authenticating with an oauth access token
     * against an 11.1 and 12.0 server.
     */
    public static final String OAUTH_BACKWARD_COMPATIBILITY = "oauthbackwardcompatibility";

    /*
     * Deprecated.
     * The ID used to connect to an OAuth endpoint described by the discovery url.
     */
    public static final String OAUTH_CLIENT_ID = "oauthclientid";

    /*
     * Deprecated.
     * The secret used to connect to an OAuth endpoint described by the discovery url.
     */
    public static final String OAUTH_CLIENT_SECRET = "oauthclientsecret";

    /*
     * Deprecated.
     * The url used to discover an OAuth token endpoint.
     */
    public static final String OAUTH_DISCOVERY_URL = "oauthdiscoveryurl";

    /*
     * Deprecated.
     * Static OAuth configuration set through JSON. Supports oauthtokenurl, oauthdiscoveryurl,
     * oauthclientid, oauthclientsecret and oauthscope.
     */
    public static final String OAUTH_JSON_CONFIG = "oauthjsonconfig";

    /*
     * Deprecated
     * The refresh token used to refresh the oauth token if needed.
     */
    public static final String OAUTH_REFRESH_TOKEN = "oauthrefreshtoken";

    /*
     * Deprecated.
     * The OAuth scope to be used by a refresh.
     */
    public static final String OAUTH_SCOPE = "oauthscope";

    /*
     * Deprecated.
     * Static refresh endpoint url used during the token refresh.
     */
    public static final String OAUTH_TOKEN_URL = "oauthtokenurl";

    /*
     * Deprecated.
     * The password for the OAuth identity provider truststore; only used if oauthtruststorepath
     * is set.
     */
    public static final String OAUTH_TRUSTSTORE_PASSWORD = "oauthtruststorepassword";

    /*
     * Deprecated.
     * A path to a JKS file containing trusted certificate authorities to be used when connecting
     * to the OAuth identity provider.
     */
    public static final String OAUTH_TRUSTSTORE_PATH = "oauthtruststorepath";

    /*
     * The type of authentication to attempt if more than one is requested in the connection string.
     * Options are oauth, browser, kerberos, password.
     */
    public static final String AUTH_METHOD = "authmethod";

    /*
     * Describes which family of Internet addresses should be preferred when resolving host names.
     */
    public static final String PREFERRED_ADDRESS_FAMILY = "preferredaddressfamily";

    /*
     * If set to true, commands that modify the database in any way result in an error.
     */
    public static final String READ_ONLY = "readonly";

    /*
     * Whether complex types should be returned with full complex type metadata.
     */
    public static final String REQUEST_COMPLEX_TYPES = "requestcomplextypes";

    /*
     * How much data, in bytes, to keep in a client side cache of result data for each result set.
     * The default is 8K.
     */
    public static final String RESULT_BUFFER_SIZE = "resultbuffersize";

    /*
     * A comma separated list of schema names to search when looking up unqualified object
     * references.
     */
    public static final String SEARCH_PATH = "searchpath";

    /*
     * An optional label to set for the session.
     */
    public static final String SESSION_LABEL = "sessionlabel";

    /*
     * The session time zone to use on the server side.
     */
    public static final String SESSION_TIMEZONE = "sessiontimezone";

    /*
     * Whether the driver should allow sessions to be redirected to a new subcluster when admin initiates
     * session transfer request.
     */
    public static final String SESSION_TRANSFER_SUPPORT = "sessiontransfersupport";

    /*
     * Optional parameter that supplies a SocketFactory to use during login.
     */
    public static final String SOCKET_FACTORY_NAME = "socketfactoryname";

    /*
     * Optional parameter that supplies an SSLSocketFactory to use when performing SSL/TLS.
     */
    public static final String SSL_SOCKET_FACTORY_NAME = "sslsocketfactoryname";

    /*
     * Specifies whether the connection will SSL/TLS encrypt all messages between the client and
     * daemon.
     */
    public static final String SSL = "ssl";

    /*
     * Specifies that batch inserts should be streamed to the server as they happen instead of
     * buffered on the client and sent all at once when PreparedStatement.executeBatch is called.
     * While a streaming batch insert is in progress, PreparedStatement.clearBatch() is disabled and
     * other connection operations are not allowed. Off by default.
     */
    public static final String STREAMING_BATCH_INSERT = "streamingbatchinsert";

    /*
     * How DatabaseMetaData methods treat catalog arguments.
     *
     * If this value is false, a catalog argument of the empty string is treated as if it were null.
     */
    public static final String STRICT_CATALOG_FILTERING = "strictcatalogfiltering";

    /*
     * Whether the driver should report the database name as the catalog name when reporting
     * metadata. The property defaults to true.
     */
    public static final String THREE_PART_NAMING = "threepartnaming";

    /*
     * Controls how the connection performs TLS and certificate verification.
     */
    public static final String TLSMODE = "tlsmode";

    /*
     * What transaction level to set on the connection.
     */
    public static final String TRANSACTION_ISOLATION = "transactionisolation";

    /*
     * The password for the truststore file; only used if truststorepath is set.
     */
    public static final String TRUSTSTORE_PASSWORD = "truststorepassword";

    /*
     * A path to a JKS file containing trusted certificate authorities to be used when performing
     * SSL/TLS.
     */
    public static final String TRUSTSTORE_PATH = "truststorepath";

    /*
     * A value that identifies the current workload for the client application, used when looking up
     * matches against the workload routing rules.
     */
    public static final String WORKLOAD = "workload";

    /*
     * These are properties related to the VerticaRoutableConnection
     */
    /*
     * Whether to enable routable queries.
     */
    public static final String ENABLE_ROUTABLE_QUERIES = "enableroutablequeries";

    /*
     * Optional JDBC client-side behavior for VerticaRoutableConnection, when query plan would
     * require more than a single node's resources. If set to true, routable queries will fail on
     * multiple node plans.
     */
    public static final String FAIL_ON_MULTINODE_PLANS = "failonmultinodeplans";

    public static final String MAX_POOLED_CONNECTIONS = "maxpooledconnections";
    public static final String MAX_POOLED_CONNECTIONS_PER_NODE = "maxpooledconnectionspernode";
    public static final String MAX_POOLED_CONNECTION_USES = "maxpooledconnectionuses";
    public static final String METADATA_CACHE_LIFETIME = "metadatacachelifetime";
    public static final String NODE_DOWN_WAIT_TIME = "nodedownwaittime";

    /**
     * Allow this connection to run only simple queries.
     */
    public static final String SIMPLE_QUERIES_ONLY = "simplequeriesonly";

    private static final HashSet<String> legalKeys = new HashSet<String>();
    private static final HashMap<String, String> keyAliases = new HashMap<String, String>();
    private static final HashMap<String, HashMap<String, String>> valueAliases =
            new HashMap<String, HashMap<String, String>>();
    private static final HashMap<String, Object> defaultValues = new HashMap<String, Object>();
    private static final HashMap<String, String> propertyDescriptions =
            new HashMap<String, String>();

    /*
     * Legal values are held as strings.
     */
    private static final HashMap<String, HashSet<String>> legalValues =
            new HashMap<String, HashSet<String>>();

    static {
        // legalKeys must be filled before addBooleanParameter runs. The boolean keys are not
        // listed in assignLegalKeys and become legal only through addBooleanParameter.
        assignLegalKeys(legalKeys);
        assignKeyAliases(keyAliases);
        assignValueAliases(valueAliases);
        // assignLegalValues runs before the boolean registrations and never sets a boolean key, so
        // nothing here is overwritten.
        assignLegalValues(legalValues);
        assignPropertyDescriptions(propertyDescriptions);
        assignDefaultValues(defaultValues);

        /*
         * All the boolean properties have the same set of valid values+aliases, so they can be
         * assigned here
         */
        addBooleanParameter(ADD_TZ_TO_TIMESTAMP_PARAMETERS);
        // Every boolean key must go through addBooleanParameter. Otherwise translateSetting
        // rejects it as an unknown key, and without a value restriction it would also accept any
        // text.
        addBooleanParameter(AUTOCOMMIT);
        addBooleanParameter(BI_DIRECT);
        addBooleanParameter(BI_STRING);
        addBooleanParameter(BINARY_TRANSFER);
        addBooleanParameter(CONNECTON_LOAD_BALANCE);
        addBooleanParameter(DISABLE_COPY_LOCAL);
        addBooleanParameter(ENABLE_ROUTABLE_QUERIES);
        addBooleanParameter(FAIL_ON_MULTINODE_PLANS);
        addBooleanParameter(MULTIPLE_ACTIVE_RESULT_SETS);
        addBooleanParameter(OAUTH_BACKWARD_COMPATIBILITY);
        addBooleanParameter(READ_ONLY);
        addBooleanParameter(REQUEST_COMPLEX_TYPES);
        addBooleanParameter(SESSION_TRANSFER_SUPPORT);
        addBooleanParameter(SIMPLE_QUERIES_ONLY);
        addBooleanParameter(SSL);
        addBooleanParameter(STREAMING_BATCH_INSERT);
        addBooleanParameter(STRICT_CATALOG_FILTERING);
        addBooleanParameter(THREE_PART_NAMING);
    }

    /**
     * Define a boolean property with all of the usual aliases for true/false
     */
    private static void addBooleanParameter(String key) {
        // A fresh alias map is built for each key, so changing one key's boolean aliases cannot
        // affect another key. After aliasing, only "true" and "false" are legal.
        HashMap<String, String> booleanAliases = new HashMap<String, String>() {
            {
                put("no", "false");
                put("0", "false");
                put("off", "false");

                put("yes", "true");
                put("on", "true");
                put("1", "true");
            }
        };
        // This replaces any alias map already registered for the key.
        valueAliases.put(key, booleanAliases);
        legalKeys.add(key);
        legalValues.put(key, new HashSet<String>(Arrays.asList("true", "false")));
    }

    public static void assignLegalValues(HashMap<String, HashSet<String>> legalValues) {
        // The legal values here are compared against lowercased input, so every string supplied by
        // stringValues must be lowercase or it can never match.
        legalValues.put(TLSMODE, new HashSet<String>(TLSMode.stringValues()));

        legalValues.put(LOG_LEVEL, new HashSet<String>(
                Arrays.asList("off", "error", "warning", "info", "debug", "trace")));

        legalValues.put(TRANSACTION_ISOLATION, new HashSet<String>(
                VConnectionPropertyValue.TransactionIsolationLevel.stringValues()));

        legalValues.put(PREFERRED_ADDRESS_FAMILY, new HashSet<String>(
                VConnectionPropertyValue.AddressFamilyPreference.stringValues()));
    }

    public static void assignValueAliases(
            HashMap<String, HashMap<String, String>> valueAliases) {
        /* Log Level */

        HashMap<String, String> logLevels = new HashMap<String, String>();
        // Numeric log levels 0 to 5 map to names in increasing detail. For example, "4" is stored
        // as "debug".
        logLevels.put("0", "off");
        logLevels.put("1", "error");
        logLevels.put("2", "warning");
        logLevels.put("3", "info");
        logLevels.put("4", "debug");
        logLevels.put("5", "trace");

        valueAliases.put(LOG_LEVEL, logLevels);

        /* Log Namespaces */

        HashMap<String, String> logPackages = new HashMap<String, String>();
        // LOG_NAMESPACE has no entry in legalValues, so these aliases are never applied by
        // translateSetting, which stores the value as given.
        logPackages.put("protocol", "com.nortebex.io");
        logPackages.put("io", "com.nortebex.io");
        logPackages.put("connection", "com.nortebex.core");
        logPackages.put("jdbc", "com.nortebex.jdbc");
        logPackages.put("kv", "com.nortebex.jdbc.kv");
        logPackages.put("all", "com.nortebex");

        valueAliases.put(LOG_NAMESPACE, logPackages);

        /* Transaction Isolation */

        HashMap<String, String> isolationLevels = new HashMap<String, String>();
        // Alias targets must equal, after toString, members of the TRANSACTION_ISOLATION legal
        // set, or an aliased value is rejected in the legal-value check.
        isolationLevels.put("read_commited",
                VConnectionPropertyValue.TransactionIsolationLevel.TXN_READ_COMMITTED.toString());
        isolationLevels.put("serverdefault",
                VConnectionPropertyValue.TransactionIsolationLevel.TXN_SERVER_DEFAULT.toString());
        isolationLevels.put("server_default",
                VConnectionPropertyValue.TransactionIsolationLevel.TXN_SERVER_DEFAULT.toString());
        isolationLevels.put("serializable",
                VConnectionPropertyValue.TransactionIsolationLevel.TXN_SERIALIZABLE.toString());

        valueAliases.put(TRANSACTION_ISOLATION, isolationLevels);
    }

    public static void assignKeyAliases(HashMap<String, String> keyAliases) {
        // Alias keys must be lowercase and must not also be legal keys, because legal keys are
        // matched first in translatePropertyKey.
        keyAliases.put("hostname", HOST);
        keyAliases.put("server", HOST);

        keyAliases.put("pwd", PASSWORD);
        keyAliases.put("username", USER);

        keyAliases.put("batchinsertdirect", BI_DIRECT);
        keyAliases.put("batchinsertstring", BI_STRING);

        keyAliases.put("conn_settings", CONN_SETTINGS);
        keyAliases.put("connectsql", CONN_SETTINGS);
        keyAliases.put("defaultautocommit", AUTOCOMMIT);

        keyAliases.put("isolationlevel", TRANSACTION_ISOLATION);

        keyAliases.put("label", SESSION_LABEL);

        keyAliases.put("logpackage", LOG_NAMESPACE);
        keyAliases.put("logcomponent", LOG_NAMESPACE);

        /*
         * Older names for the result buffer size.
         */
        keyAliases.put("maxlrsmemory", RESULT_BUFFER_SIZE);
        keyAliases.put("maxmemorycache", RESULT_BUFFER_SIZE);

        keyAliases.put("multipleactiveresultsets", MULTIPLE_ACTIVE_RESULT_SETS);

        keyAliases.put("search_path", SEARCH_PATH);

        /*
         * The older name sslmode is kept as an alias of tlsmode.
         */
        keyAliases.put("sslmode", TLSMODE);
        keyAliases.put("uid", USER);
    }

    public static void assignDefaultValues(HashMap<String, Object> defaultValues) {
        // Defaults mix Integer, Boolean and String objects, while translated property values are
        // always strings. Code that reads both must allow for the difference.
        defaultValues.put(PORT, 5433);

        defaultValues.put(ADD_TZ_TO_TIMESTAMP_PARAMETERS, false);
        defaultValues.put(AUTOCOMMIT, true);
        defaultValues.put(BACKUP_SERVER_NODE, "");
        defaultValues.put(BI_DIRECT, false);
        defaultValues.put(BI_STRING, true);
        defaultValues.put(BINARY_TRANSFER, true);
        defaultValues.put(CONNECTON_LOAD_BALANCE, false);
        defaultValues.put(CONN_SETTINGS, "");
        defaultValues.put(DISABLE_COPY_LOCAL, false);
        defaultValues.put(HOST_NAME_VERIFIER, VConnectionPropertyValue.DEFAULT_HOST_NAME_VERIFIER);
        defaultValues.put(JAAS_CONFIG_NAME, "verticajdbc");
        defaultValues.put(KEYSTORE_PATH, "");
        defaultValues.put(KEYSTORE_PASSWORD, "");
        defaultValues.put(KRB_HOST_NAME, "");
        defaultValues.put(KRB_SERVICE_NAME, "vertica");
        defaultValues.put(LOCALE, "en_US@collation=binary");
        defaultValues.put(LOG_LEVEL, VConnectionPropertyValue.DEFAULT_LOG_LEVEL);
        defaultValues.put(LOG_NAMESPACE, "com.nortebex");
        defaultValues.put(LOG_PATH, "");
        // A timeout of 0 is the default for all three login timeouts; the meaning of 0 is decided
        // by the code that reads it.
        defaultValues.put(LOGIN_NETWORK_TIMEOUT, 0);
        defaultValues.put(LOGIN_NODE_TIMEOUT, 0);
        defaultValues.put(LOGIN_TIMEOUT, 0);
        defaultValues.put(MULTIPLE_ACTIVE_RESULT_SETS, false);
        defaultValues.put(NETWORK_BUFFER_SIZE, 8192);
        defaultValues.put(NETWORK_TIMEOUT, 0);
        defaultValues.put(OAUTH_ACCESS_TOKEN, "");
        defaultValues.put(OAUTH_BACKWARD_COMPATIBILITY, false);
        defaultValues.put(OAUTH_CLIENT_ID, "");
        defaultValues.put(OAUTH_CLIENT_SECRET, "");
        defaultValues.put(OAUTH_DISCOVERY_URL, "");
        defaultValues.put(OAUTH_JSON_CONFIG, "");
        defaultValues.put(OAUTH_REFRESH_TOKEN, "");
        defaultValues.put(OAUTH_SCOPE, "");
        defaultValues.put(OAUTH_TOKEN_URL, "");
        defaultValues.put(OAUTH_TRUSTSTORE_PASSWORD, "");
        defaultValues.put(OAUTH_TRUSTSTORE_PATH, "");
        defaultValues.put(AUTH_METHOD, "");
        defaultValues.put(PREFERRED_ADDRESS_FAMILY,
                VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY);
        defaultValues.put(READ_ONLY, false);
        defaultValues.put(REQUEST_COMPLEX_TYPES, true);
        defaultValues.put(RESULT_BUFFER_SIZE, 8192);
        defaultValues.put(SEARCH_PATH, "");
        defaultValues.put(SESSION_TRANSFER_SUPPORT, true);
        defaultValues.put(SESSION_TIMEZONE, "");
        defaultValues.put(SIMPLE_QUERIES_ONLY, false);
        defaultValues.put(SOCKET_FACTORY_NAME, "");
        defaultValues.put(SSL_SOCKET_FACTORY_NAME, "");
        defaultValues.put(STREAMING_BATCH_INSERT, false);
        defaultValues.put(STRICT_CATALOG_FILTERING, false);
        defaultValues.put(THREE_PART_NAMING, true);
        defaultValues.put(TLSMODE,
                VConnectionPropertyValue.DEFAULT_TLSMODE);
        // This default is an Integer and is not one of the strings in the TRANSACTION_ISOLATION
        // legal set.
        defaultValues.put(TRANSACTION_ISOLATION, 2);
        defaultValues.put(TRUSTSTORE_PASSWORD, "");
        defaultValues.put(TRUSTSTORE_PATH, "");
        defaultValues.put(WORKLOAD, "");
        defaultValues.put(ENABLE_ROUTABLE_QUERIES, false);
        defaultValues.put(FAIL_ON_MULTINODE_PLANS, true);
        defaultValues.put(MAX_POOLED_CONNECTIONS, 20);
        defaultValues.put(MAX_POOLED_CONNECTIONS_PER_NODE, 5);
        defaultValues.put(MAX_POOLED_CONNECTION_USES, 1000);
        defaultValues.put(METADATA_CACHE_LIFETIME, 300);
        defaultValues.put(NODE_DOWN_WAIT_TIME, 60);
    }

    public static void assignLegalKeys(HashSet<String> legalKeys) {
        // The boolean keys are added later by addBooleanParameter and must not be listed here as
        // well, because they also need a legal-value set.
        legalKeys.add(DATABASE);
        legalKeys.add(HOST);
        legalKeys.add(PASSWORD);
        legalKeys.add(PORT);
        legalKeys.add(USER);
        legalKeys.add(BACKUP_SERVER_NODE);
        legalKeys.add(CONN_SETTINGS);
        legalKeys.add(HOST_NAME_VERIFIER);
        legalKeys.add(JAAS_CONFIG_NAME);
        legalKeys.add(KEYSTORE_PASSWORD);
        legalKeys.add(KEYSTORE_PATH);
        legalKeys.add(KRB_HOST_NAME);
        legalKeys.add(KRB_SERVICE_NAME);
        legalKeys.add(LOCALE);
        legalKeys.add(LOG_LEVEL);
        legalKeys.add(LOG_NAMESPACE);
        legalKeys.add(LOG_PATH);
        legalKeys.add(LOGIN_NETWORK_TIMEOUT);
        legalKeys.add(LOGIN_NODE_TIMEOUT);
        legalKeys.add(LOGIN_TIMEOUT);
        legalKeys.add(NETWORK_BUFFER_SIZE);
        legalKeys.add(NETWORK_TIMEOUT);
        legalKeys.add(OAUTH_ACCESS_TOKEN);
        legalKeys.add(OAUTH_BACKWARD_COMPATIBILITY);
        legalKeys.add(OAUTH_CLIENT_ID);
        legalKeys.add(OAUTH_CLIENT_SECRET);
        legalKeys.add(OAUTH_DISCOVERY_URL);
        legalKeys.add(OAUTH_JSON_CONFIG);
        legalKeys.add(AUTH_METHOD);
        legalKeys.add(OAUTH_REFRESH_TOKEN);
        legalKeys.add(OAUTH_SCOPE);
        legalKeys.add(OAUTH_TOKEN_URL);
        legalKeys.add(OAUTH_TRUSTSTORE_PASSWORD);
        legalKeys.add(OAUTH_TRUSTSTORE_PATH);
        legalKeys.add(PREFERRED_ADDRESS_FAMILY);
        legalKeys.add(RESULT_BUFFER_SIZE);
        legalKeys.add(SEARCH_PATH);
        legalKeys.add(SESSION_LABEL);
        legalKeys.add(SESSION_TIMEZONE);
        legalKeys.add(SOCKET_FACTORY_NAME);
        legalKeys.add(SSL_SOCKET_FACTORY_NAME);
        legalKeys.add(TLSMODE);
        legalKeys.add(TRANSACTION_ISOLATION);
        legalKeys.add(TRUSTSTORE_PASSWORD);
        legalKeys.add(TRUSTSTORE_PATH);
        legalKeys.add(WORKLOAD);
        legalKeys.add(MAX_POOLED_CONNECTION_USES);
        legalKeys.add(MAX_POOLED_CONNECTIONS_PER_NODE);
        legalKeys.add(MAX_POOLED_CONNECTIONS);
        legalKeys.add(METADATA_CACHE_LIFETIME);
        legalKeys.add(NODE_DOWN_WAIT_TIME);
    }

    public static void assignPropertyDescriptions(HashMap<String, String> propertyDescriptions) {
        propertyDescriptions.put(DATABASE, "The name of the database to connect to");
        propertyDescriptions.put(HOST,
                "The IP address or host name of the "
                        + VDriver.SERVER_PRODUCT_NAME
                        + " server");
        propertyDescriptions.put(PASSWORD, "The user's password");
        propertyDescriptions.put(PORT, "The port to connect to on the host");
        propertyDescriptions.put(USER, "The user to connect as");

        propertyDescriptions
                .put(
                        ADD_TZ_TO_TIMESTAMP_PARAMETERS,
                        "If true, Timestamp parameters bound with PreparedStatement.setTimestamp(int, Timestamp, Calendar) will include the Calendar's time zone in the value sent to the server, so that they may map more accurately to TimestampTz columns");
        propertyDescriptions.put(AUTOCOMMIT,
                "If false, the connection will start with autocommit disabled");
        propertyDescriptions.put(BACKUP_SERVER_NODE,
                "A comma separated list of host:port pairs to use if primary server is unavailable");
        propertyDescriptions
                .put(
                        BI_DIRECT,
                        "If true, batch insert data is written directly to the ROS. Deprecated; all data is loaded directly into ROS as of 10.0");
        propertyDescriptions.put(BINARY_TRANSFER,
                "If true, connection uses binary transfer instead of text transfer");
        propertyDescriptions
                .put(CONN_SETTINGS,
                        "SQL to run after a connection is established to change session properties on the server");
        propertyDescriptions.put(CONNECTON_LOAD_BALANCE,
                "If true, use native load balancing");
        propertyDescriptions.put(DISABLE_COPY_LOCAL,
                "If true, file-based COPY LOCAL will be disabled");
        propertyDescriptions.put(HOST_NAME_VERIFIER,
                "user define hostname verifer to replace default one");
        propertyDescriptions
                .put(
                        JAAS_CONFIG_NAME,
                        "The name of a JAAS configuration that the driver should use when performing GSS authentication");
        propertyDescriptions
                .put(
                        KEYSTORE_PASSWORD,
                        "The password for the keystore file; only used if keystorepath is set");
        propertyDescriptions
                .put(
                        KEYSTORE_PATH,
                        "A path to a JKS file containing client certificates and keys to be used when performing SSL/TLS");
        propertyDescriptions
                .put(KRB_HOST_NAME,
                        "The host name portion of the kerberos service principal that identifies the Vertica server");
        propertyDescriptions
                .put(KRB_SERVICE_NAME,
                        "The service name portion of the kerberos service principal that identifies the Vertica server");
        propertyDescriptions.put(LOCALE, "The ICU locale to use for this session");
        propertyDescriptions.put(LOG_LEVEL, "The amount of detail to include in log messages");
        propertyDescriptions.put(LOG_NAMESPACE,
                "A package name to restrict logging to");
        propertyDescriptions.put(LOG_PATH, "The directory to store the log file in");
        propertyDescriptions
                .put(LOGIN_NETWORK_TIMEOUT,
                        "The amount of time to spend establishing a network level socket before giving up");
        propertyDescriptions
                .put(LOGIN_NODE_TIMEOUT,
                        "The amount of time to spend establishing a connection to an specific node before giving up");
        propertyDescriptions
                .put(LOGIN_TIMEOUT,
                        "The amount of time to spend establishing a connection before giving up");
        propertyDescriptions
                .put(
                        MULTIPLE_ACTIVE_RESULT_SETS,
                        "If true, server may cache query result sets, so client can have multiple open result sets on the same connection");
        propertyDescriptions.put(NETWORK_BUFFER_SIZE,
                "Size of data to buffer before sending network messages to the server");
        propertyDescriptions.put(NETWORK_TIMEOUT,
                "number of milliseconds a connection can be idle before it is terminated");
        propertyDescriptions.put(OAUTH_ACCESS_TOKEN,
                "The access token used for OAuth authentication");
        propertyDescriptions.put(OAUTH_BACKWARD_COMPATIBILITY,
                "Supports authenticating with an oauth access token against an 11.1 and 12.0 server");
        propertyDescriptions.put(OAUTH_CLIENT_ID,
                "The ID used to connect to an OAuth endpoint; Deprecated. Oauth Client ID flow is deprecated as of 24.2.");
        propertyDescriptions.put(OAUTH_CLIENT_SECRET,
                "The secret used to connect to an OAuth endpoint; Deprecated. Oauth Client secret flow is deprecated as of 24.2.");
        propertyDescriptions
                .put(OAUTH_DISCOVERY_URL,
                        "The url used to discover an OAuth token endpoint; Deprecated. Oauth Discovery url flow is deprecated as of 24.2.");
        propertyDescriptions
                .put(
                        OAUTH_JSON_CONFIG,
                        "Static OAuth configuration set through JSON. "
                                + "Supports parameters oauthtokenurl, oauthdiscoveryurl, oauthclientid, oauthclientsecret, oauthscope."
                                + "; Deprecated. Oauth Json config flow is deprecated as of 24.2.");
        propertyDescriptions
                .put(OAUTH_REFRESH_TOKEN,
                        "The refresh token used to refresh the OAuth access token if needed; Deprecated. Oauth token refresh flow is deprecated as of 24.2.");
        propertyDescriptions.put(OAUTH_SCOPE,
                "The scope of the access request used for OAuth token refresh; Deprecated. Oauth Scope flow is deprecated as of 24.2.");
        propertyDescriptions.put(OAUTH_TOKEN_URL,
                "The OAuth token url, used to refresh oauth tokens; Deprecated. Oauth token URL flow is deprecated as of 24.2.");
        propertyDescriptions
                .put(OAUTH_TRUSTSTORE_PASSWORD,
                        "The password for the truststore JKS file; only used if oauthtruststorepath is set; "
                                + "Deprecated. Oauth Truststore flow is deprecated as of 24.2.");
        propertyDescriptions
                .put(OAUTH_TRUSTSTORE_PATH,
                        "A path to a JKS file containing trusted certificate authorities to be used when performing SSL/TLS connection to oauth identity provider;"
                                +
                                " Deprecated. Oauth Truststore Path flow is deprecated as of 24.2.");
        propertyDescriptions
                .put(AUTH_METHOD,
                        "The type of authentication to attempt if more than one is requested in the connection string. "
                                + "Options are oauth, browser, kerberos, password");
        propertyDescriptions.put(PREFERRED_ADDRESS_FAMILY,
                "The address family type to prefer when resolving hostnames");
        propertyDescriptions.put(READ_ONLY,
                "If true, commands that modify the database in any way will result in an error");
        propertyDescriptions.put(REQUEST_COMPLEX_TYPES,
                "If true, complex types are returned with full complex type metadata");
        propertyDescriptions
                .put(
                        RESULT_BUFFER_SIZE,
                        "The size in bytes of the client side result cache (one per ResultSet)");
        propertyDescriptions
                .put(SEARCH_PATH,
                        "A comma separated list of schema names to search when looking up unqualified object references");
        propertyDescriptions.put(SESSION_LABEL,
                "A string to identify the JDBC connection's session on the server");
        propertyDescriptions
                .put(SESSION_TIMEZONE,
                        "The timezone to use for this session. See the documentation for the SQL statement SET TIMEZONE.");
        propertyDescriptions.put(SESSION_TRANSFER_SUPPORT,
                "If true, driver will allow sessions to be redirected to a new subcluster when admin initiates session transfer request");
        propertyDescriptions
                .put(SOCKET_FACTORY_NAME,
                        "The name of a javax.net.SocketFactory class to use when creating sockets");
        propertyDescriptions
                .put(
                        SSL_SOCKET_FACTORY_NAME,
                        "The name of a javax.net.ssl.SSLSocketFactory class to use when performing SSL/TLS");
        propertyDescriptions
                .put(SSL,
                        "If true, connect using SSL/TLS. Deprecated; use tlsmode=verify-ca to have the same effect as ssl=true");
        propertyDescriptions
                .put(
                        STREAMING_BATCH_INSERT,
                        "If true, send PreparedStatement batch insert data to the server as it arrives via addBatch() instead of holding in memory until executeBatch(). "
                                +
                                "Streaming is faster and uses less memory, but while a streaming batch insert is in progress PreparedStatement.clearBatch() is disabled "
                                +
                                "and other connection operations are not allowed");
        propertyDescriptions
                .put(STRICT_CATALOG_FILTERING, "If false, DatabaseMetaData methods that take a"
                        + " catalog argument will treat the empty string as if it were null");
        propertyDescriptions.put(THREE_PART_NAMING,
                "If true, use the database name as the catalog name when reporting metadata");
        propertyDescriptions
                .put(
                        TLSMODE,
                        "Controls how the driver performs TLS and certificate verification when establishing a connection. "
                                + "Supported values are disable, require, verify-ca and verify-full");
        propertyDescriptions.put(TRANSACTION_ISOLATION,
                "The default transaction isolation level to use");
        propertyDescriptions
                .put(TRUSTSTORE_PASSWORD,
                        "The password for the truststore JKS file; only used if truststorepath is set");
        propertyDescriptions
                .put(TRUSTSTORE_PATH,
                        "A path to a JKS file containing trusted certificate authorities to be used when performing SSL/TLS");
        propertyDescriptions.put(WORKLOAD,
                "The name of the workload used to compare against workload routing rules");
        propertyDescriptions
                .put(
                        ENABLE_ROUTABLE_QUERIES,
                        "If true, connections returned will implement VerticaRoutableConnection and provide access to the VGet API");
        propertyDescriptions.put(FAIL_ON_MULTINODE_PLANS,
                "If true, VGet operations that require more than a single node's resources are disallowed");
        propertyDescriptions
                .put(MAX_POOLED_CONNECTIONS,
                        "The maximum number of connections allowed in the VerticaRoutableConnection's connection pool");
        propertyDescriptions
                .put(
                        MAX_POOLED_CONNECTIONS_PER_NODE,
                        "The maximum number of connections allowed to a single node in the VerticaRoutableConnection's connection pool");
        propertyDescriptions.put(MAX_POOLED_CONNECTION_USES,
                "The maximum number of times to use a pooled connection before closing it");
        propertyDescriptions.put(METADATA_CACHE_LIFETIME,
                "Time in seconds to cache table and projection metadata used during VGet operations");
        propertyDescriptions
                .put(NODE_DOWN_WAIT_TIME,
                        "Time in seconds to wait before attemptng a new connection to a node after a connection failure occurs");
    }

    public static boolean addProperty(Properties props, String key, Object value) {
        // A null key or value, or any key or value rejected by translateSetting, returns false and
        // leaves props unchanged. Otherwise the canonical lowercase key is stored with the
        // scrubbed string value.
        if (key == null || value == null) {
            return false;
        }
        String[] translated = translateSetting(key, value);
        if (translated[0] == null || translated[1] == null) {
            return false;
        }
        props.put(translated[0], translated[1]);
        return true;
    }

    /*
     * Translate and scrub a key and value pair. The key may or may not be an known key name, or an
     * alias, but if it is, it will be translated. The value will be compared against the list of
     * possible values/aliases for the key, if there is one. If a key is illegal, null will be
     * assigned as the key. If a value is illegal, null will be assigned as the value.
     */
    public static String[] translateSetting(String key, Object value) {

        // Keys are lowercased before alias lookup, so every entry in keyAliases and legalKeys must
        // be lowercase or it can never match. A null key throws NullPointerException here;
        // addProperty guards against that, but direct callers must not pass null.
        key = key.toLowerCase();

        String scrubbedValue = null;
        String scrubbedKey = null;

        /*
         * Translate the key to the actual version, possibly just removing capitalization.
         */
        if (keyAliases.containsKey(key)) {
            // A key that is not an alias keeps its lowercased form. For example, "UID" becomes
            // "uid" and then maps to "user".
            key = keyAliases.get(key);
        }

        // Unknown keys give {null, null}, so addProperty drops them without reporting anything.
        if (legalKeys.contains(key)) {

            scrubbedKey = key;

            if (legalValues.containsKey(key)) {
                // Restricted values are lowercased before the alias and legal-value checks, so
                // "ON", "On" and "on" all become "true". A null value becomes a null string, which
                // matches no alias and no legal value, so the result value is null.
                String stringValue = value == null ? null : value.toString().toLowerCase();
                HashMap<String, String> aliases = valueAliases.get(key);

                /*
                 * Replace an aliased value with its canonical form.
                 */
                if (aliases != null && aliases.containsKey(stringValue)) {
                    // Only one alias step is applied. An alias must map straight to a canonical
                    // legal value, because the result is not looked up again.
                    stringValue = aliases.get(stringValue);
                }

                /*
                 * All values for keys with a restricted value set are checked in a case
                 * insensitive mode. All values are returned lower case. This is to allow
                 * comparison to work smoothly later.
                 */
                scrubbedValue = legalValues.get(key).contains(stringValue) ? stringValue : null;
            }

            /*
             * If the key is for a setting with more flexible values, then the string version of the
             * value will be used without changing the capitalization.
             */
            else {
                // Free-form values keep their case, because passwords, paths and SQL text are
                // case-sensitive.
                scrubbedValue = value == null ? null : value.toString();
            }
        }
        return new String[] {scrubbedKey, scrubbedValue};
    }

    /*
     * Determine if a key is a legal one, and if so return a consistent verison of the key.
     */
    public static String translatePropertyKey(String inputKey) {
        String key = null;

        if (null != inputKey) {
            key = inputKey.toLowerCase();
            if (!legalKeys.contains(key)) {
                // A key that is neither legal nor an alias returns null, and the caller treats
                // that as unknown. Aliases are only consulted when the lowercased key is not
                // already legal.
                key = keyAliases.get(key);
            }
        }
        return key;
    }

    /*
     * Read through an sub-name containing a type of URL, and pull out known properties. Pull out
     * any known or aliased properties and add them to the passed in propertes.
     */
    public static boolean parseSubName(String subname, Properties props) {

        boolean isSubNameValid = true;

        try {

            /*
             * First copy the provided properties into our own properties. Any that are not known
             * will be filtered out. Also note that the translate process handles the provided
             * properties in a case insensitive way.
             */
            Properties deduced = new Properties();
            // Each supplied property is translated first, so only known keys reach the result.
            // Values are converted to strings before being stored.
            Iterator<Map.Entry<Object, Object>> itr = props.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Object, Object> e = itr.next();
                String k = e.getKey().toString();
                Object v = e.getValue();
                addProperty(deduced, k, v == null ? null : v.toString());
            }

            try {
                /*
                 * Reassemble the raw url substring ("subname") into a URL object by adding the
                 * familiar URI scheme name to the beginning of the string.
                 */
                URL url = new java.net.URL("http:" + subname);
                String property;
                String value;

                // Values already given in props take priority over the ones in the URL path, host
                // and port.
                if (!deduced.containsKey(VConnectionPropertyKey.DATABASE)) {
                    property = url.getPath();
                    // The leading '/' of the path is removed, so "//h:5433/mydb" gives the
                    // database name "mydb".
                    if (property.length() > 0 && property.charAt(0) == '/') {
                        property = property.substring(1);
                    }

                    // A database name containing '/' makes the subname invalid
                    if (property.indexOf("/") >= 0) {
                        isSubNameValid = false;
                    }

                    // The database name is stored even when invalid, but the invalid flag stops it
                    // from reaching props.
                    deduced.put(VConnectionPropertyKey.DATABASE, property);
                }

                if (!deduced.containsKey(VConnectionPropertyKey.HOST)) {
                    property = url.getHost();
                    deduced.put(VConnectionPropertyKey.HOST, property);
                }

                if (!deduced.containsKey(VConnectionPropertyKey.PORT)) {
                    int port = url.getPort();
                    // getPort returns -1 when the URL has no port. PORT is then left unset, and
                    // the 5433 default is applied elsewhere.
                    if (port != -1) {
                        deduced.put(VConnectionPropertyKey.PORT, String.valueOf(port));
                    }
                }

                /*
                 * Now read query parameters and save any that match a known parameter.
                 */
                property = url.getQuery();
                if (null != property) {
                    try {
                        // Pairs split into more or fewer than two parts are skipped, so a value
                        // containing '=' or an empty value such as "a=" is dropped. Names and
                        // values are URL-decoded after splitting, so an encoded "%26" does not
                        // split the pair.
                        String[] attributes = property.split("&");
                        for (String attribute : attributes) {
                            String[] nameValuePair = attribute.split("=");
                            // Only valid attributes are written to the deducedProperties Properties
                            if (nameValuePair.length == 2) {
                                // A query parameter overrides a value with the same key that came
                                // from the supplied properties.
                                addProperty(deduced,
                                        URLDecoder.decode(nameValuePair[0],
                                                VConnection.VERTICA_CHARSET),
                                        URLDecoder.decode(nameValuePair[1],
                                                VConnection.VERTICA_CHARSET));
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                        // Ignore
                    }
                }

            } catch (Exception e) {
                isSubNameValid = false;
            }

            // An empty password is always present in the result, so later lookups never find the
            // password missing.
            if (!deduced.containsKey(VConnectionPropertyKey.PASSWORD)) {
                deduced.put(VConnectionPropertyKey.PASSWORD, "");
            }

            /*
             * If the subname is invalid, don't overwrite the existing values.
             */
            if (isSubNameValid) {
                // props is replaced rather than merged, so the keys it holds afterwards are only
                // translated canonical keys.
                props.clear();
                for (Object k : deduced.keySet()) {
                    props.put(k, deduced.get(k));
                }
            }
        }

        /*
         * Any failure while parsing marks the subname as invalid.
         */
        catch (Exception e) {
            // An unexpected failure leaves props exactly as the caller passed it.
            isSubNameValid = false;
        }

        return isSubNameValid;
    }

    public static ArrayList<Variant> getLegalValueVariants(String key) throws GeneralException {
        ArrayList<Variant> legalValues = new ArrayList<Variant>();

        key = translatePropertyKey(key);

        HashSet<String> props = VConnectionPropertyKey.legalValues.get(key);
        // A key with no restricted value set, or an unknown key, returns null rather than an empty
        // list.
        if (props == null) {
            return null;
        }

        for (String s : props) {
            try {
                // Each legal value is wrapped as a Variant with type 0. Because the values come
                // from a HashSet, their order is not fixed.
                legalValues.add(new Variant(0, s));
            } catch (UtilsException ue) {
                throw new GeneralException(101, ue.getMessage());
            }
        }

        return legalValues;
    }

    public static HashSet<String> getLegalValueSet(String key) {
        key = translatePropertyKey(key);
        // The shared internal set is returned as is, so changes made by a caller alter validation
        // for every connection.
        return VConnectionPropertyKey.legalValues.get(key);
    }

    public static String getProperyDescription(String key) {

        key = translatePropertyKey(key);

        // An unknown key gives "". A known key that has no description gives null.
        if (key == null) {
            return "";
        }

        return VConnectionPropertyKey.propertyDescriptions.get(key);
    }

    private VConnectionPropertyKey() {
    }

}
