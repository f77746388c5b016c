package com.nortebex.core;

import com.nortebex.dataengine.SimpleQueryExecutor;
import com.nortebex.dataengine.VMetadataSource;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dataengine.VStreamQueryExecutor;
import com.nortebex.dsi.core.impl.DSIConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.ConnectionSetting;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.BadAttrValException;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.BadPropertyKeyException;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.io.CopyErrorRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.TerminateRequestMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.security.KeyStoreResolver;
import com.nortebex.security.TLSMode;
import com.nortebex.security.TrustStoreResolver;
import com.nortebex.support.LogLevel;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.WarningCode;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.FailedPropertiesReason;
import com.nortebex.support.exceptions.GeneralException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.support.exceptions.NonTransientConnectionException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.ClientException;
import com.nortebex.util.FeatureNotSupportedClientException;
import com.nortebex.util.Features;
import com.nortebex.util.LRSException;
import com.nortebex.util.LRSWork;
import com.nortebex.util.ProtocolUtils;
import com.nortebex.util.ServerErrorData;
import com.nortebex.util.TransactionStateException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VConnection
extends DSIConnection {
    private static final int    MAX_LABEL_LENGTH     = 255;
    private static final String LOG_PREFIX_NAME      = "vjdbc";
    /** Build Properties
     *    The Build Properties are loaded from the driver.properties file.
     *    Items in the Build Properties should be referenced from this object.  I.e. the use of
     *    <code>s_buildProps.getProperty(...)</code> should only be used to populate the static
     *    items in this Class.
     */
    private static final Properties s_buildProps;

    private static final String CLIENT_INFO_PROPERTY_APPLICATION_NAME = "APPLICATIONNAME";
    private static final String CLIENT_INFO_PROPERTY_CLIENT_USER      = "CLIENTUSER";

    private static ThreadLocal<SimpleDateFormat> LOG_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd_HH.mm.ss.SSSS"));

    private static final AtomicInteger s_connectionCounter = new AtomicInteger(0);

    /**
     * Auth Error Codes
     */
    static final int AUTH_FAILED = 2248;
    static final int INVALID_USERNAME_OR_PASSWORD = 3781;
    static final int MISSING_USERNAME_FIELD = 4131;

    /**
     * Instance of OAuthConnection class representing a connection used for getting access tokens.
     * Typically used to refresh an expired access token using a valid refresh token.
     */
    private OAuthConnection oauthConnection;

    static {
        // Loads driver.properties and checks UTF-8 support; any failure aborts class initialization.
        final Properties props = new Properties();
        boolean success = false;
        final InputStream inStream = VDriver.class.getResourceAsStream("driver.properties");

        boolean utf8CharsetSupported = true;
        try {
            Charset.forName("UTF-8");
            "test".getBytes("UTF-8");
        } catch (Exception e) {
            utf8CharsetSupported = false;
        }

        VERTICA_CHARSET = utf8CharsetSupported ? "UTF-8" : null;

        try {

            if (inStream != null) {
                props.load(inStream);
                success = true;
            }
        } catch (final MissingResourceException e) {
            System.err.println(e.getLocalizedMessage());
        } catch (final IOException e) {
            System.err.println(e.getLocalizedMessage());
        } finally {
            s_buildProps = props;

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioo) {
                    System.err.println(ioo.getLocalizedMessage());
                    success = false;
                }
            }

            if (!success || !utf8CharsetSupported) {
                throw new RuntimeException("Error loading driver properties.");
            }
        }
        DRIVER_FILENAME = s_buildProps.getProperty("driver.filename");
    }

    private DSILogger m_log;

    private String m_logPackage;
    private String m_logPath;

    private ProtocolStream         m_protocolStream;
    private SimpleQueryExecutor    m_simpleQueryExecutor;
    private AtomicInteger          m_statementCounter;

    //                    Connection String Values                 //

    private String m_host;
    private String m_dbname;
    private String m_user;
    private TLSMode m_tlsMode;
    private String m_password;
    private int    m_port;
    private String m_hostnameVerifier;
    private KeyStoreResolver m_keyStore;
    private TrustStoreResolver m_trustStore;
    private TrustStoreResolver m_oauth_trustStore;
    private String m_sslSocketFactory;
    private int     m_loginTimeout;
    private int     m_loginNetworkTimeout;
    private int     m_loginNodeTimeout;
    private boolean m_isTimeout;
    private String  m_socketFactoryName;
    private String  m_sessionLabel;
    private boolean m_directBatchInsert;
    private String m_workload;
    private boolean m_oauthBackwardCompatibility;
    private long   m_resultBufferSize;
    private boolean m_useThreePartNaming;
    private boolean m_stringBatchInsert;
    private boolean m_enableRoutableQueries;
    private boolean m_simpleQueriesOnly;
    private boolean m_failOnMultinodePlans;
    private int m_maxPooledConnections;
    private int m_maxPooledConnectionsPerNode;
    private int m_maxPooledConnectionUses;
    private int m_nodeDownWaitTime;
    private int m_metadataCacheLifetime;
    private String m_locale;
    private String m_sessionTimezone = "Not set";
    private String m_connSettingsSql;
    private boolean m_areLongStringEnabled = true;
    private String m_backupServerNode;
    private String[] m_backupNodes = null;
    private boolean m_connectionLoadBalance;
    private VConnectionPropertyValue.AddressFamilyPreference m_preferredAddressFamily;
    private boolean m_marsEnabled = false;
    private String  m_jaasConfigName;
    private String  m_kerberosServiceName;
    private String  m_kerberosHostName;
    // Indicates whether the Kerberos properties have been explicitly set via connect parameters or use their driver defaults
    private boolean m_kerberosUsesDefaultValues = true;
    private String m_oauthAccessToken;
    private String m_oauthRefreshToken;
    private String m_oauthTokenUrl;
    private String m_oauthClientId;
    private String m_oauthClientSecret;
    private String m_oauthDiscoveryUrl;
    private String m_oauthScope;
    private String m_oauthJsonConfig;
    private String m_authMethod;
    private boolean m_streamingBatchInsert = false;
    private boolean m_disableCopyLocal = false;
    private boolean m_binaryTransfer = true;

    private boolean m_requestComplexTypes = true;
    private boolean m_sessionTransferSupport = true;

    private int m_networkBufferSize;

    public static final String VERTICA_CHARSET ;

    public static final String DRIVER_FILENAME;
    public boolean tokenRefreshAttempted = false;

    private int m_cancelKey;
    private int    m_serverProcId;

    /** The server version (e.g. 00.00.0000) */
    private String m_serverVersion = "00.00.0000";

    /** The protocol version that we are currently using. Features such as MARS depend on it. */
    private ProtocolUtils.ProtocolVersion m_effectiveProtocolVersion;

    /** Information for session transfers. This object is opaque to the client driver; it simply tracks it */
    private byte[] m_sessionTransferInfo;

    /** Boolean flag that is true if there is at least one LRS result currently open on this connection.
        Flag is false if all results are closed. */
    private boolean                 m_inLRS;

    /** Work queue to run after the current LRS is closed */
    private List<LRSWork>           m_lrsWorkQueue;

    private boolean m_isConnected;

    private boolean m_useStandardConformingStrings;

    private boolean m_useStrictCatalogFiltering;
    private boolean m_addTzToTimestampParameters;

    private boolean m_inTransactionAPICall;
    private boolean m_withinTransaction;

    private int m_networkTimeout;

    private char m_serverTransactionState;
    private VQueryExecutor m_currentCopyExecutor;
    private VResultSet m_currentOpenResult;
    private ServerErrorData m_currentServerError;
    private ServerErrorData m_lastServerError;
    private ReentrantLock m_connectionLock;

    private boolean m_interruptedSBI = false;


    private AddressList m_addressList;
    private VStatement m_currentOpenStatement;

    public String getHostnameVerifier() {
        return m_hostnameVerifier;
    }

    public KeyStoreResolver getKeyStoreResolver(){
        return m_keyStore;
    }

    public TrustStoreResolver getTrustStoreResolver(){
        return m_trustStore;
    }

    public TrustStoreResolver getOauthTrustStoreResolver(){
        return m_oauth_trustStore;
    }

    public String getKeyStorePath(){
        return m_keyStore.path;
    }

    public String getTrustStorePath(){
        return m_trustStore.path;
    }

    public String getOauthTrustStorePath(){
        return m_oauth_trustStore.path;
    }

    public String getSSLSocketFactoryName() {
        return m_sslSocketFactory;
    }

    public OAuthConnection getOAuthConnection(){
        return oauthConnection;
    }

    public String getPassword(){
        return m_password;
    }
    public String getKeyStorePassword(){
        return m_keyStore.password;
    }
    public String getTrustStorePassword(){
        return m_trustStore.password;
    }

    public void lock() {
        this.m_connectionLock.lock();
    }

    public void unlock() {
        this.m_connectionLock.unlock();
    }

    protected VConnection( VEnvironment env )
    throws ErrorException {
        super( env );

        if (VERTICA_CHARSET == null) {
            throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_NO_UTF8.toString());
        }

        getConnectionLog();
        LogUtilities.logFunctionEntrance(m_log, env);

        m_simpleQueryExecutor = new SimpleQueryExecutor( this );
        m_statementCounter = new AtomicInteger();
        m_lrsWorkQueue = new ArrayList<LRSWork>();
        m_connectionLock = new ReentrantLock(true);

        //we need to set this here because we might connect before calling updateConnectionSettings()
        setEffectiveProtocolVersion(ProtocolUtils.CURRENT_PROTOCOL_VERSION);
    }

    public void connectTask() throws BadAuthException, InvalidAuthorizationException, ErrorException{
        int connected = 0;
        while (connected == 0) {
            try {
                connectNode();
                connected = 1;
            } catch (BadAuthException e){
                throw e;
            } catch (InvalidAuthorizationException e){
                if (!tokenRefreshAttempted && oauthConnection != null) {

                    int errorCode = this.getCurrentServerErrorData().getErrorCode();
                    if (errorCode == AUTH_FAILED || errorCode == INVALID_USERNAME_OR_PASSWORD || errorCode == MISSING_USERNAME_FIELD){
                        throw new ClientErrorException("Did not receive proper OAuth Authentication response from server. Please upgrade to the latest Vertica server for OAuth Support.");
                    }

                    tokenRefreshAttempted = true;
                    setOAuthAccessToken(oauthConnection.GetActiveToken());
                    continue;
                }
                throw e;
            } catch (NonTransientConnectionException e) {
                throw e;
            } catch (ErrorException e) {
                if (m_addressList.isLastAddress()) {
                    throw e;
                }
            }
        }
    }

    public void connectNode() throws BadAuthException, InvalidAuthorizationException, ErrorException {
        if (m_loginNodeTimeout <= 0) {
            connectNodeTask();
        } else {
            ExecutorService exec = Executors.newSingleThreadExecutor();
            Future<String> result = exec.submit(new Callable<String>() {
                @Override
                public String call() throws BadAuthException, InvalidAuthorizationException, ErrorException {
                    connectNodeTask();
                    return "Node Connected";
                }
            });

            try {
                result.get(m_loginNodeTimeout, TimeUnit.SECONDS);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
                throw new NonTransientConnectionException(
                    DiagState.DIAG_CLIENT_CANT_CONNECT,
                    101,
                    VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                    new String[] { getServer(), getPort() + "", "Failed to establish a session because the current thread is interrupted" }, e1);
            } catch (ExecutionException e1) {
                // Unwrap and re-throw the exception for higher level to handle.
                Throwable cause = e1.getCause();
                if (cause instanceof BadAuthException) {
                    throw (BadAuthException)cause;
                } else if (cause instanceof ErrorException) {
                    throw (ErrorException)cause;
                } else {
                    throw new ErrorException(
                            DiagState.DIAG_CLIENT_CANT_CONNECT,
                            101,
                            "Unexpected error when connect to node",
                            cause);
                }
            } catch (TimeoutException e1) {
                LogUtilities.logError(e1, m_log);
                throw new ErrorException(
                        DiagState.DIAG_CLIENT_CANT_CONNECT,
                        101,
                        "timeout when connect to node after " + m_loginNodeTimeout + " seconds");
            } finally {
                exec.shutdownNow();
            }
        }

    }

    public void connectNodeTask() throws BadAuthException, InvalidAuthorizationException, ErrorException {
        m_protocolStream = new ProtocolStream( this );

        try {
            m_protocolStream.initSession( m_password );
        } catch (IOException ioe) {
            String temp[] = { m_host, String.format("%d", m_port), ioe.getLocalizedMessage()};
            throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_CONNECTION_FAILED.toString(), temp);
        }
    }

    @Override
    public void connect(ConnSettingRequestMap requestMap)
    throws BadAuthException, InvalidAuthorizationException, ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        boolean connectOK = false;
        try {
            loadPreConnectSettings(requestMap);

            LogUtilities.logInfo(String.format("Connecting as %s to %s on %s:%d",
                m_user, m_dbname, m_host, m_port), m_log);

            if (m_loginTimeout <= 0){
                connectTask();
                m_isConnected = true;
            }
            else{
                ExecutorService exec = Executors.newSingleThreadExecutor();
                Future<String> result = exec.submit(new Callable<String>() {
                    @Override
                    public String call() throws BadAuthException, InvalidAuthorizationException, ErrorException {
                        connectTask();
                        m_isConnected = true;
                        return "Connected!";
                    }
                });
                try {
                    result.get(m_loginTimeout, TimeUnit.SECONDS);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw new NonTransientConnectionException(DiagState.DIAG_CLIENT_CANT_CONNECT,
                        101,
                        VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                        new String[]{getServer(), getPort()+"", "Failed to establish a session because the current thread is interrupted"}, e1);
                } catch (ExecutionException e1) {
                    // Unwrap and re-throw the exception for higher level to handle.
                    Throwable cause = e1.getCause();
                    if (cause instanceof BadAuthException) {
                        throw (BadAuthException)cause;
                    } else if (cause instanceof ErrorException) {
                        throw (ErrorException)cause;
                    } else {
                        throw new ErrorException(
                                DiagState.DIAG_CLIENT_CANT_CONNECT,
                                101,
                                "Unexpected error during connect",
                                cause);
                    }
                } catch (TimeoutException e1) {
                    m_isTimeout = true;
                    LogUtilities.logError(e1, m_log);
                    throw new NonTransientConnectionException(
                        DiagState.DIAG_CONN_TIMEOUT_EXPIRED,
                        101,
                        VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                        new String[] { getServer(), getPort() + "", "Failed to establish a session after "+m_loginTimeout+" seconds" }, e1);
                } finally {
                    exec.shutdownNow();
                }
            }

            loadPostConnectSettings(requestMap);

            setConnectionProperties();

            connectOK = true;
            m_protocolStream.enableOpenChecking();
        } finally {
            if (!connectOK) {
                close();
            } else {
                LogUtilities.logInfo("Connection is ready", m_log);
            }
        }
    }

    private void loadPreConnectSettings(ConnSettingRequestMap requestMap)
    throws GeneralException, BadAuthException, ClientErrorException, OAuthConnection.OAuthMissingParameterException
    {

        Variant variant = null;

        // Load required settings that we use pre-connect
        m_host = getRequiredSetting( "host", requestMap ).getString();
        variant = getOptionalSetting( "database", requestMap );
        m_dbname = variant == null ? "" : variant.getString();

        //get optional oauth properties
        Variant accessToken = getOptionalSetting("oauthaccesstoken", requestMap);
        setOAuthAccessToken(accessToken == null ? "" : accessToken.getString());
        Variant refreshToken = getOptionalSetting("oauthrefreshtoken", requestMap);
        setOAuthRefreshToken(refreshToken == null ? "" : refreshToken.getString());
        Variant idpUrl = getOptionalSetting("oauthtokenurl", requestMap);
        setLegacyOAuthTokenUrl(idpUrl == null ? "" : idpUrl.getString());
        Variant clientId = getOptionalSetting("oauthclientid", requestMap);
        setLegacyOAuthClientId(clientId == null ? "" : clientId.getString());
        Variant clientSecret = getOptionalSetting("oauthclientsecret", requestMap);
        setLegacyOAuthClientSecret(clientSecret == null ? "" : clientSecret.getString());
        Variant discoveryUrl = getOptionalSetting("oauthdiscoveryurl", requestMap);
        setLegacyOAuthDiscoveryUrl(discoveryUrl == null ? "" : discoveryUrl.getString());
        Variant scope = getOptionalSetting("oauthscope", requestMap);
        setLegacyOAuthScope(scope == null ? "" : scope.getString());
        Variant oauthJsonConfig = getOptionalSetting("oauthjsonconfig", requestMap);
        setOAuthJsonConfig(oauthJsonConfig == null ? "" : oauthJsonConfig.getString());

        //gather auth method option
        Variant authMethod = getOptionalSetting("authmethod", requestMap);
        setAuthMethod(authMethod == null ? "" : authMethod.getString());
        boolean isCredentialedAuthMethod = false;
        //if auth method is kerberos or password, then user/password is required
        if (!getAuthMethod().isEmpty() && (getAuthMethod().equalsIgnoreCase("kerberos") || getAuthMethod().equalsIgnoreCase("password"))){
            isCredentialedAuthMethod = true;
        }
        //if there are no oauth parameters, then user/password is required
        boolean hasOAuthParameters =
            accessToken != null ||
            refreshToken != null ||
            idpUrl != null ||
            clientId != null ||
            clientSecret != null ||
            discoveryUrl != null ||
            scope != null ||
            oauthJsonConfig != null
        ;
        if (hasOAuthParameters && !isCredentialedAuthMethod) {
            //if user/password is not provided, send an empty string.
            Variant user = getOptionalSetting("user", requestMap);
            m_user = user == null ? "" : user.getString();
            variant = getOptionalSetting("password", requestMap);
            m_password = variant == null ? "" : variant.getString();
        } else {
            m_user = getRequiredSetting("user", requestMap).getString();
            m_password = getRequiredSetting("password", requestMap).getString();
        }

        try {
            variant = getOptionalSetting( "port", requestMap );
            m_port = variant == null ? VConnectionPropertyValue.DEFAULT_PORT : variant.getInt();
        } catch (UtilsException ue) {
            m_port = VConnectionPropertyValue.DEFAULT_PORT;
            warnBadParameter("port",variant);
        }

        // The path comes first, so that no line goes to a file elsewhere.
        Variant logpathvar = getOptionalSetting("logpath", requestMap);
        String logpath = logpathvar == null ? "" : logpathvar.getString();
        setLogPath(logpath);
        Variant loglevelvar = getOptionalSetting("loglevel", requestMap);
        String loglevel = loglevelvar == null ? VConnectionPropertyValue.DEFAULT_LOG_LEVEL.toString() : loglevelvar.getString();
        setLogLevel(loglevel);
        Variant lognamespacevar = getOptionalSetting("lognamespace", requestMap);
        String lognamespace = lognamespacevar == null ? "com.nortebex" : lognamespacevar.getString();
        setLogPackage(lognamespace);
        try {
            variant = getOptionalSetting("resultbuffersize", requestMap);
            long resbufsize = variant == null ? VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE : variant.getLong() ;
            setResultBufferSize(resbufsize);
        } catch (GeneralException ge) {
            setResultBufferSize(VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE);
            warnBadParameter("resultbuffersize",variant);
        } catch (UtilsException ue) {
            setResultBufferSize(VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE);
            warnBadParameter("resultbuffersize",variant);
        }
        try {
            variant = getOptionalSetting("logintimeout", requestMap);
            int logintimeout = variant == null ? VConnectionPropertyValue.DEFAULT_LOGIN_TIMEOUT : variant.getInt();
            setLoginTimeout(logintimeout);
        } catch (UtilsException ue) {
            setLoginTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_TIMEOUT);
            warnBadParameter("logintimeout",variant);
        }

        try {
            variant = getOptionalSetting("loginnetworktimeout", requestMap);
            int loginnetworktimeout = variant == null ? VConnectionPropertyValue.DEFAULT_LOGIN_NETWORK_TIMEOUT : variant.getInt();
            setLoginNetworkTimeout(loginnetworktimeout);
        } catch (UtilsException ue) {
            setLoginNetworkTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_NETWORK_TIMEOUT);
            warnBadParameter("loginnetworktimeout",variant);
        }

        try {
            variant = getOptionalSetting("loginnodetimeout", requestMap);
            int loginNodetimeout = variant == null ? VConnectionPropertyValue.DEFAULT_LOGIN_NODE_TIMEOUT : variant.getInt();
            setLoginNodeTimeout(loginNodetimeout);
        } catch (UtilsException ue) {
            setLoginNodeTimeout(VConnectionPropertyValue.DEFAULT_LOGIN_NODE_TIMEOUT);
            warnBadParameter("loginnodetimeout",variant);
        }

        Variant socketfactoryvar = getOptionalSetting("socketfactoryname", requestMap);
        String sockfactname = socketfactoryvar == null ? "" : socketfactoryvar.getString();
        setSocketFactoryName(sockfactname);
        variant = getOptionalSetting("sessionlabel", requestMap);
        String sessionlabel = variant == null ? "jdbc-" + VDriver.DRIVER_VERSION + "-" + UUID.randomUUID().toString() : variant.getString();
        setSessionLabel(sessionlabel);
        variant = getOptionalSetting("directbatchinsert", requestMap);
        boolean directbatchinsert = variant == null ? false : Boolean.parseBoolean(variant.getString());
        setDirectBatchInsert(directbatchinsert);
        variant = getOptionalSetting("stringbatchinsert", requestMap);
        boolean stringbatchinsert = variant == null ? true : Boolean.parseBoolean(variant.getString());
        setStringBatchInsert(stringbatchinsert);
        variant = getOptionalSetting("strictcatalogfiltering", requestMap);
        boolean strictcatalogfiltering = variant == null ? false : Boolean.parseBoolean(variant.getString());
        setUseStrictCatalogFiltering(strictcatalogfiltering);
        variant = getOptionalSetting("addtztotimestampparameters", requestMap);
        boolean addtztotimestampparameters = variant == null ? false : Boolean.parseBoolean(variant.getString());
        setAddTzToTimestampParameters(addtztotimestampparameters);

        Variant ssl = getOptionalSetting("ssl", requestMap);
        boolean sslsetting = ssl == null ? false : Boolean.parseBoolean(ssl.getString());
        setTLSMode(ssl == null ? VConnectionPropertyValue.DEFAULT_TLSMODE : sslsetting ? TLSMode.VERIFY_CA:TLSMode.DISABLE);

        Variant tlsMode = getOptionalSetting("tlsmode", requestMap);
        if (tlsMode != null) {
            setTLSMode(TLSMode.fromString(tlsMode.getString()));
        }

        Variant hostnameVerifier = getOptionalSetting("hostnameverifier", requestMap);
        m_hostnameVerifier = hostnameVerifier == null ? VConnectionPropertyValue.DEFAULT_HOST_NAME_VERIFIER : hostnameVerifier.getString();

        Variant sslSocketFactory = getOptionalSetting("sslsocketfactoryname", requestMap);
        m_sslSocketFactory = sslSocketFactory == null ? "" : sslSocketFactory.getString();
        if (!"".equals(m_sslSocketFactory)) {
            LogUtilities.logInfo("Using custom SSLSocketFactory " + m_sslSocketFactory + "; keyStore & trustStore connection options will not take effect", m_log);
        }

        Variant keyStorePath = getOptionalSetting("keystorepath", requestMap);
        if (keyStorePath == null){
            m_keyStore = new KeyStoreResolver(m_log);
        } else {
            String keyStorePathString = keyStorePath.getString();
            LogUtilities.logInfo("Using a custom keystore: " + keyStorePathString, m_log);
            Variant keyStorePassword = getOptionalSetting("keystorepassword", requestMap);
            String keyStorePasswordString =  keyStorePassword == null ? "" : keyStorePassword.getString();
            m_keyStore = new KeyStoreResolver(keyStorePathString, keyStorePasswordString, m_log);
        }

        Variant trustStorePath = getOptionalSetting("truststorepath", requestMap);
        if (trustStorePath == null){
            m_trustStore = new TrustStoreResolver(m_log);
        } else {
            String trustStorePathString = trustStorePath.getString();
            LogUtilities.logInfo("Using a custom truststore: " + trustStorePathString, m_log);
            Variant trustStorePassword = getOptionalSetting("truststorepassword", requestMap);
            String trustStorePasswordString = trustStorePassword == null ? "" : trustStorePassword.getString();
            m_trustStore = new TrustStoreResolver(trustStorePathString, trustStorePasswordString, m_log);
        }

        Variant oauthTrustStorePath = getOptionalSetting("oauthtruststorepath", requestMap);
        if (oauthTrustStorePath == null){
            m_oauth_trustStore = new TrustStoreResolver(m_log);
        } else {
            String oauthTrustStorePathString = oauthTrustStorePath.getString();
            LogUtilities.logInfo("Using a custom truststore for oauth idp: " + oauthTrustStorePathString, m_log);
            Variant oauthTrustStorePassword = getOptionalSetting("oauthtruststorepassword", requestMap);
            String oauthTrustStorePasswordString = oauthTrustStorePassword == null ? "" : oauthTrustStorePassword.getString();
            m_oauth_trustStore = new TrustStoreResolver(oauthTrustStorePathString, oauthTrustStorePasswordString, m_log);
        }

        if (this.getAuthMethod().equalsIgnoreCase("browser")) {
            OAuthBrowserFlow oauthFlow = new OAuthBrowserFlow();
            oauthFlow.init(getOAuthJsonConfig(), getOauthTrustStoreResolver());
            this.setOAuthAccessToken(oauthFlow.doAuth());
        }

        Variant threePartNaming = getOptionalSetting("threepartnaming", requestMap);
        boolean threePartNamingValue = threePartNaming == null ? true : Boolean.parseBoolean(threePartNaming.getString());
        setUseThreePartNaming(threePartNamingValue);
        Variant backupNodes = getOptionalSetting("backupservernode", requestMap);
        String backupNodesString = backupNodes == null ? "" : backupNodes.getString();
        setBackupServerNode(backupNodesString);
        Variant connectionLoadBalance = getOptionalSetting("connectionloadbalance", requestMap);
        boolean connectionLoadBalanceValue = connectionLoadBalance == null ? false : Boolean.parseBoolean(connectionLoadBalance.getString());
        setConnectionLoadBalance(connectionLoadBalanceValue);
        Variant jaasConfigName = getOptionalSetting("jaasconfigname", requestMap);
        String jaasConfigNameValue = jaasConfigName == null ? "verticajdbc" : jaasConfigName.getString();
        setJAASConfigName(jaasConfigNameValue);

        // Kerberos defaults ("vertica" and the server name) are in use unless the service
        // name or a non-empty host name is given explicitly.
        setKerberosUsesDefaultValues(true);
        Variant kerberosServiceName = getOptionalSetting("kerberosservicename", requestMap);
        if (kerberosServiceName != null) {
            setKerberosUsesDefaultValues(false);
        }
        String kerberosServiceNameValue = kerberosServiceName == null ? "vertica" : kerberosServiceName.getString();
        setKerberosServiceName(kerberosServiceNameValue);

        Variant kerberosHostName = getOptionalSetting("kerberoshostname", requestMap);
        if (kerberosHostName != null && kerberosHostName.getString().length() != 0) {
            setKerberosUsesDefaultValues(false);
        }
        String kerberosHostNameValue = kerberosHostName == null || kerberosHostName.getString().length() == 0 ? this.m_host : kerberosHostName.getString();
        setKerberosHostName(kerberosHostNameValue);

        if ((getOAuthRefreshToken().isEmpty() == false) && ((getLegacyOAuthTokenUrl().isEmpty() == false &&
                getLegacyOAuthClientId().isEmpty() == false &&
                getLegacyOAuthClientSecret().isEmpty() == false) || (getOAuthJsonConfig().isEmpty() == false))) {
            oauthConnection = new OAuthConnection(
                getOAuthRefreshToken(),
                getLegacyOAuthTokenUrl(),
                getLegacyOAuthClientId(),
                getLegacyOAuthClientSecret(),
                getLegacyOAuthDiscoveryUrl(),
                getLegacyOAuthScope(),
                getOAuthJsonConfig(),
                getOauthTrustStoreResolver(),
                m_log);
        }
        if ((getOAuthRefreshToken().isEmpty() == false) && (getOAuthConnection() == null)) {
            throw new OAuthConnection.OAuthMissingParameterException("Error setting up OAuth configuration. Make sure the token url, client ID, and client secret are configured correctly.");
        }

        Variant streamingBatchInsert = getOptionalSetting("streamingbatchinsert", requestMap);
        boolean streamingBatchInsertValue = streamingBatchInsert == null ? false : Boolean.parseBoolean(streamingBatchInsert.getString());
        setStreamingBatchInsert(streamingBatchInsertValue);

        Variant requestComplexTypes = getOptionalSetting("requestcomplextypes", requestMap);
        boolean requestComplexTypesValue = requestComplexTypes == null ? true : Boolean.parseBoolean(requestComplexTypes.getString());
        setRequestComplexTypes(requestComplexTypesValue);

        Variant sessionTransferSupport = getOptionalSetting("sessiontransfersupport", requestMap);
        boolean sessionTransferSupportValue = sessionTransferSupport == null ? true : Boolean.parseBoolean(sessionTransferSupport.getString());
        setSessionTransferSupport(sessionTransferSupportValue);

        Variant disableCopyLocal = getOptionalSetting("disablecopylocal", requestMap);
        boolean disableCopyLocalValue = disableCopyLocal == null ? false : Boolean.parseBoolean(disableCopyLocal.getString());
        setDisableCopyLocal(disableCopyLocalValue);

        Variant binaryTransfer = getOptionalSetting("binarytransfer", requestMap);
        boolean binaryTransferValue = binaryTransfer == null ? true : Boolean.parseBoolean(binaryTransfer.getString());
        setBinaryTransfer(binaryTransferValue);

        Variant workload = getOptionalSetting("workload", requestMap);
        String workloadValue = workload == null ? "" : workload.getString();
        setWorkload(workloadValue);

        Variant oauthBackwardCompatibility = getOptionalSetting("oauthbackwardcompatibility", requestMap);
        boolean oauthBackwardCompatibilityValue = oauthBackwardCompatibility == null ? false : Boolean.parseBoolean(oauthBackwardCompatibility.getString());
        setOAuthBackwardCompatibility(oauthBackwardCompatibilityValue);

        Variant networkBufferSize = null;
        try {
            networkBufferSize = getOptionalSetting("networkbuffersize", requestMap);
            setNetworkBufferSize(networkBufferSize == null ? VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE : networkBufferSize.getInt());
        } catch (UtilsException ue) {
            setNetworkBufferSize(VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE);
            warnBadParameter("networkbuffersize",networkBufferSize);
        }

        // networktimeout has to be set before protocol stream is created
        try {
            variant = getOptionalSetting("networktimeout", requestMap);
            setNetworkTimeoutMember(variant == null ? VConnectionPropertyValue.DEFAULT_NETWORK_TIMEOUT : variant.getInt());
        } catch (IOException ioe) {
            LogUtilities.logWarning("Attempt to set network timeout threw an exception: " + ioe.toString(), m_log);
        } catch (UtilsException ue) {
            try {
                setNetworkTimeoutMember(VConnectionPropertyValue.DEFAULT_NETWORK_TIMEOUT);
            } catch (IOException ioe) {
                LogUtilities.logWarning("Attempt to set network timeout threw an exception: " + ioe.toString(), m_log);
            }
            warnBadParameter("networktimeout",variant);
        }

        Variant enableRoutableQueries = getOptionalSetting("enableroutablequeries", requestMap);
        boolean enableRoutableQueriesValue = enableRoutableQueries == null ? false : Boolean.parseBoolean(enableRoutableQueries.getString());
        setEnableRoutableQueries(enableRoutableQueriesValue);
        if (getEnableRoutableQueries()) {
            String warning = "Routable query support has been deprecated and is subject to removal in a future release";
            LogUtilities.logWarning(warning, m_log);
        }

        Variant simpleQueriesOnly = getOptionalSetting("simplequeriesonly", requestMap);
        boolean simpleQueriesOnlyValue = simpleQueriesOnly == null ? false : Boolean.parseBoolean(simpleQueriesOnly.getString());
        setSimpleQueriesOnly(simpleQueriesOnlyValue);

        Variant failOnMultinodePlans = getOptionalSetting("failonmultinodeplans", requestMap);
        boolean failOnMultinodePlansValue = failOnMultinodePlans == null ? true : Boolean.parseBoolean(failOnMultinodePlans.getString());
        setFailOnMultinodePlans(failOnMultinodePlansValue);

        try {
            variant = getOptionalSetting("maxpooledconnectionuses", requestMap);
            int maxPooledConnectionUsesValue = variant == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES : variant.getInt();
            setMaxPooledConnectionUses(maxPooledConnectionUsesValue);
        } catch (UtilsException ue) {
            setMaxPooledConnectionUses(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES);
            warnBadParameter("maxpooledconnectionuses",variant);
        }

        try {
            variant = getOptionalSetting("maxpooledconnections", requestMap);
            int maxPooledConnectionsValue = variant == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS : variant.getInt();
            setMaxPooledConnections(maxPooledConnectionsValue);
        } catch (UtilsException ue) {
            setMaxPooledConnections(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS);
            warnBadParameter("maxpooledconnections",variant);
        }

        try {
            variant = getOptionalSetting("maxpooledconnectionspernode", requestMap);
            int maxPooledConnectionsPerNodeValue = variant == null ? VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE : variant.getInt();
            setMaxPooledConnectionsPerNode(maxPooledConnectionsPerNodeValue);
        } catch (UtilsException ue) {
            setMaxPooledConnectionsPerNode(VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE);
            warnBadParameter("maxpooledconnectionspernode",variant);
        }

        try {
            variant = getOptionalSetting("metadatacachelifetime", requestMap);
            int metadatacachelifetimeValue = variant == null ? VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME : variant.getInt();
            setMetadataCacheLifetime(metadatacachelifetimeValue);
        } catch (UtilsException ue) {
            setMetadataCacheLifetime(VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME);
            warnBadParameter("metadatacachelifetime",variant);
        }

        try {
            variant = getOptionalSetting("nodedownwaittime", requestMap);
            int nodeDownWaitTimeValue = variant == null ? VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME : variant.getInt();
            setNodeDownWaitTime(nodeDownWaitTimeValue);
        } catch (UtilsException ue) {
            setNodeDownWaitTime(VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME);
            warnBadParameter("nodedownwaittime",variant);
        }

        try {
            variant = getOptionalSetting("preferredaddressfamily", requestMap);
            VConnectionPropertyValue.AddressFamilyPreference addressFamilyPreference =
                (variant == null) ? VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY :
                                                 VConnectionPropertyValue.AddressFamilyPreference.fromString(variant.getString());

            setPreferredAddressFamily(addressFamilyPreference);
        } catch (IllegalArgumentException iae) {
            setPreferredAddressFamily(VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY);
            warnBadParameter("preferredaddressfamily",variant);
        }

        m_addressList = new AddressList(m_host, m_port, m_backupNodes, m_preferredAddressFamily, this);

        Variant mars = getOptionalSetting("mars", requestMap);
        if (mars != null) {
            // The mars feature support check happens in setMarsEnabled().
            String marsValue = mars.getString();
            LogUtilities.logDebug("MARS is " + marsValue, m_log);
            setMarsEnabled(Boolean.parseBoolean(marsValue));
        }
        // For getClientInfoProperty(), APPLICATIONNAME value is set by calling SET_CLIENT_LABEL function in setApplicationNameClientInfoProperty()
        if (this.m_clientInfoProperties != null) {
            this.m_clientInfoProperties.put(CLIENT_INFO_PROPERTY_APPLICATION_NAME, new ClientInfoData(
                    CLIENT_INFO_PROPERTY_APPLICATION_NAME, MAX_LABEL_LENGTH, null, "The name of the label of current connection."));
        }
    }

    private void loadPostConnectSettings( ConnSettingRequestMap requestMap )
    throws ErrorException {
        Variant  variant    = null;

        // Set the UserName
        try {
            setProperty( 139, new Variant( 0, m_user ) );
        } catch (BadAttrValException baave) {
            throw new ClientErrorException( baave.getMessage() );
        } catch (UtilsException ue) {
            throw new ClientErrorException( ue.getMessage() );
        }

        // Autocommit on is sent to the server; off is only stored on the client side.
        try {
            variant = getOptionalSetting( "autocommit", requestMap );
            boolean propertyValue = variant == null ? true : Boolean.parseBoolean( variant.getString() );
            Variant autoCommitVariant = new Variant( 3, Long.valueOf(propertyValue?1L:0L));
            if (propertyValue)
            {
                setProperty(19, autoCommitVariant);
            }
            else
            {
                setPropertySDKOnly(19,autoCommitVariant );
            }
        } catch (BadAttrValException baave) {
            warnBadParameter("autocommit",variant);
        } catch (UtilsException ue) {
            warnBadParameter("autocommit",variant);
        }

        // setPropertySDKOnly does not run a "set session characteristics" query, unlike setProperty in this class.
        // READ_ONLY
        try {
            variant = getOptionalSetting( "readonly", requestMap );
            boolean propertyValue = variant == null ? false : Boolean.parseBoolean( variant.getString() );
            Variant readOnlyVariant = new Variant( 3, Long.valueOf(propertyValue?1L:0L));
            if (propertyValue)
            {
                setProperty(16, readOnlyVariant);
            }
            else
            {
                setPropertySDKOnly(16,readOnlyVariant );
            }
        }
        catch (BadAttrValException baave) {
            warnBadParameter("readonly",variant);
        } catch (UtilsException ue) {
            warnBadParameter("readonly",variant);
        }

        // TXN_ISOLATION
        try {
            variant = getOptionalSetting( "transactionisolation", requestMap );
            if (variant == null || variant.getLong() == VConnectionPropertyValue.DEFAULT_TXN_ISOLATION)
            {
                setPropertySDKOnly( 26, new Variant(3, Long.valueOf(VConnectionPropertyValue.DEFAULT_TXN_ISOLATION)) );
            }
            else {
                int txnIsolation  = variant.getInt() ;

                setProperty( 26,  new Variant(3, Long.valueOf(txnIsolation)) );
            }
        } catch (BadAttrValException baave) {
            warnBadParameter("transactionisolation",variant);
        } catch (UtilsException ue) {
            warnBadParameter("transactionisolation",variant);
        }

        variant = getOptionalSetting( "locale", requestMap );
        if ( variant != null ) {
            setServerLocale( variant.getString(), true );
        }

        variant = getOptionalSetting( "sessiontimezone", requestMap );
        if ( variant != null ) {
            String sessionTimeZone = variant.getString();
            if (sessionTimeZone != null && ! sessionTimeZone.isEmpty()) {
                setAndSendSessionTimezone( sessionTimeZone );
            }
        }

        variant = getOptionalSetting( "searchpath", requestMap );
        String searchPath = variant == null ? "" : variant.getString();
        setSearchPath( searchPath, true );

        variant = getOptionalSetting( "connsettings", requestMap );
        String connSettings = variant == null ? "" : variant.getString();
        setConnSettings( connSettings );
        if ( ! "".equals( connSettings ) ) {
            m_simpleQueryExecutor.execute( connSettings, false );
        }

        try {
            setProperty(20, new Variant(3, Long.valueOf(0L)));
        } catch (BadAttrValException baave) {
            throw new ClientErrorException( baave.getMessage() );
        } catch (UtilsException ue) {
            throw new ClientErrorException( ue.getMessage() );
        }
    }

    private void warnBadParameter(String name, Variant variant) {
        Object[] args  = { new String[]{name, variant == null ? "null":variant.getString()}, Boolean.valueOf(false)};
        String errorString = this.getMessageSource().loadMessage( this.getLocale(), 101, VMessageKey.ERROR_ILLEGAL_PARAM_VALUE.toString(), args);
        LogUtilities.logWarning(errorString, m_log);
        getWarningListener().postWarning(new Warning(WarningCode.INVALID_CONNECTION_STRING_ATTRIBUTE, errorString));
    }

    private void setConnectionProperties() throws ErrorException{
        try {
            setProperty(169, new Variant(0, DRIVER_FILENAME));
            setProperty(1,  new Variant(0, "N"));
            setProperty(2,  new Variant(0, "Y"));
            long bitmask = 0x40L | 1L | 2L | 0x20L | 4L | 8L | 0x10L;
            setProperty(4,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(5,  new Variant(3, Long.valueOf(0L)));
            bitmask = 0x20L | 8L | 0x8000L | 0x40L | 0x1000L | 0x40L | 0x200L | 0x2000L | 0x4000L | 0x100L;
            setProperty(6,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(140,  new Variant(3, Long.valueOf(2L)));
            setProperty(141,  new Variant(3, Long.valueOf(3L)));
            setProperty(7,  new Variant(3, Long.valueOf(0L)));
            setProperty(8,  new Variant(3, Long.valueOf(1L)));
            setProperty(10,  new Variant(0, "."));
            setProperty(11,  new Variant(0, "catalog"));
            setProperty(12,  new Variant(3, Long.valueOf(21L)));
            setProperty(13,  new Variant(0, ""));
            setProperty(14,  new Variant(0, "Y"));
            setProperty(15,  new Variant(3, Long.valueOf(0L)));

            Variant dblSP1BitmaskVariant = new Variant(3, Long.valueOf(1597951L));
            Variant dblSP2BitmaskVariant = new Variant(3, Long.valueOf(25087L));
            Variant dblSP3BitmaskVariant = new Variant(3, Long.valueOf(25087L));
            long unreliableFunctionBits = 1831423L;
            Variant dblSP4BitmaskVariant = new Variant(3, Long.valueOf(unreliableFunctionBits));
            Variant dblSP5BitmaskVariant = new Variant(3, Long.valueOf(unreliableFunctionBits | (m_areLongStringEnabled ? 512L : 0L)));
            Variant dblSP6BitmaskVariant = new Variant(3, Long.valueOf(769L));
            Variant dblRSBitmaskVariant = new Variant(3, Long.valueOf(262144L));
            Variant zeroVariant = new Variant(3, Long.valueOf(0L));

            setProperty(106, dblSP1BitmaskVariant);
            setProperty(107, new Variant(3, Long.valueOf(3072L)));
            setProperty(108, new Variant(3, Long.valueOf(4353L)));
            setProperty(109, dblSP4BitmaskVariant);
            setProperty(111, new Variant(3, Long.valueOf(164097L)));
            setProperty(112, dblSP3BitmaskVariant);
            setProperty(113, dblSP2BitmaskVariant);
            setProperty(114, dblSP2BitmaskVariant);
            setProperty(115, dblSP1BitmaskVariant);
            setProperty(116, new Variant(3, Long.valueOf(549145L)));
            setProperty(117, new Variant(3, Long.valueOf(1138969L)));
            setProperty(118, m_areLongStringEnabled ? dblRSBitmaskVariant : zeroVariant);
            setProperty(119, m_areLongStringEnabled ? dblSP6BitmaskVariant : zeroVariant);
            setProperty(120, dblSP3BitmaskVariant);
            setProperty(121, dblSP2BitmaskVariant);
            setProperty(122, dblSP1BitmaskVariant);
            setProperty(123, new Variant(3, Long.valueOf(1114369L)));
            setProperty(124, new Variant(3, Long.valueOf(229633L)));
            setProperty(125, dblSP1BitmaskVariant);
            setProperty(126, new Variant(3, Long.valueOf(0xc00L | (m_areLongStringEnabled ? 262144L : 0L))));
            setProperty(127, dblSP5BitmaskVariant);
            setProperty(128, dblSP4BitmaskVariant);
            setProperty(130, dblSP5BitmaskVariant);

            setProperty(28,  new Variant(3, Long.valueOf(2L)));
            setProperty(29,  new Variant(3, Long.valueOf(0L)));
            setProperty(30,  new Variant(3, Long.valueOf(0L)));
            setProperty(31,  new Variant(3, Long.valueOf(0L)));
            setProperty(32,  new Variant(3, Long.valueOf(0L)));
            setProperty(27,  new Variant(3, Long.valueOf(3L)));
            setProperty(33,  new Variant(3, Long.valueOf(3L)));
            bitmask = 0x10L | 4L | 0x400L | 1L;
            setProperty(34,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(35,  new Variant(3, Long.valueOf(0L)));
            setProperty(36,  new Variant(3, Long.valueOf(1L)));
            setProperty(37,  new Variant(3, Long.valueOf(1L)));
            setProperty(38,  new Variant(3, Long.valueOf(1L)));
            setProperty(39,  new Variant(3, Long.valueOf(0L)));
            setProperty(40,  new Variant(0, "N"));
            bitmask = 1L | 2L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x100L | 0x400L | 0x800L | 0x1000L | 0x2000L
                    | 0x4000L | 0x8000L | 0x200L;
            setProperty(43,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(41,  new Variant(0, VDriver.SERVER_PRODUCT_NAME));
            setProperty(42,  new Variant(0, m_serverVersion));
            setProperty(44,  new Variant(3, Long.valueOf(0L)));
            setProperty(45,  new Variant(3, Long.valueOf(2L)));
            setProperty(46,  new Variant(0, "N"));
            setProperty(47,  new Variant(3, Long.valueOf(0L)));
            setProperty(48,  new Variant(3, Long.valueOf(0L)));
            setProperty(49,  new Variant(3, Long.valueOf(0L)));
            setProperty(50,  new Variant(3, Long.valueOf(0L)));
            bitmask = 1L | 4L | 2L;
            setProperty(51,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(52,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(53,  new Variant(3, Long.valueOf(0L)));
            setProperty(54,  new Variant(3, Long.valueOf(1L)));
            setProperty(1000,  new Variant(5, Short.valueOf((short) 1)));
            setProperty(1001,  new Variant(3, Long.valueOf(0L)));
            setProperty(142,  new Variant(3, Long.valueOf(0L)));
            setProperty(143,  new Variant(3, Long.valueOf(0L)));
            setProperty(55,  new Variant(0, "Y"));
            setProperty(144,  new Variant(3, Long.valueOf(1L)));
            setProperty(145,  new Variant(3, Long.valueOf(1L)));
            setProperty(56,  new Variant(3, Long.valueOf(2L)));
            setProperty(57,  new Variant(2, Character.valueOf('\u0004')));
            setProperty(58,  new Variant(0, "\""));
            setProperty(59,  new Variant(3, Long.valueOf(0L)));
            setProperty(146,  new Variant(3, Long.valueOf(0L)));
            bitmask = 1L | 2L | 4L;
            setProperty(60,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(61,  new Variant(0, "N"));
            setProperty(147,  new Variant(3, Long.valueOf(0L)));
            setProperty(148,  new Variant(3, Long.valueOf(0L)));
            setProperty(1002,  new Variant(3, Long.valueOf(0L)));
            setProperty(1012,  new Variant(3, Long.valueOf(1L)));
            Character zeroChar = '\0';
            Character highChar = '\u0080';
            setProperty(63,  new Variant(0, "Y"));
            setProperty(64,  new Variant(3, Long.valueOf(0L)));
            setProperty(1004,  new Variant(3, Long.valueOf(65000L)));
            setProperty(1005,  new Variant(3, Long.valueOf(65000L)));
            setProperty(65,  zeroVariant);
            setProperty(66,  new Variant(2, zeroChar));
            setProperty(67,  zeroVariant);
            setProperty(68,  new Variant(2, highChar));
            setProperty(69,  new Variant(2, zeroChar));
            setProperty(70,  new Variant(2, zeroChar));
            setProperty(71,  new Variant(2, zeroChar));
            setProperty(72,  new Variant(2, zeroChar));
            setProperty(73,  new Variant(2, zeroChar));
            setProperty(74,  new Variant(2, zeroChar));
            setProperty(75,  new Variant(2, zeroChar));
            setProperty(76,  new Variant(2, highChar));
            setProperty(77,  new Variant(3, Long.valueOf(0L)));
            setProperty(78,  new Variant(2, highChar));
            setProperty(79,  new Variant(3, Long.valueOf(32000000L)));
            setProperty(80,  new Variant(0, m_areLongStringEnabled ? "Y" : "N"));
            setProperty(81,  new Variant(2, highChar));
            setProperty(82,  new Variant(3, Long.valueOf(0L)));
            setProperty(83,  new Variant(2, highChar));
            setProperty(84,  new Variant(2, zeroChar));
            setProperty(85,  new Variant(2, highChar));
            setProperty(86,  new Variant(0, "Y"));
            setProperty(87,  new Variant(0, "Y"));
            setProperty(88,  new Variant(3, Long.valueOf(1L)));
            setProperty(89,  new Variant(3, Long.valueOf(1L)));
            bitmask = 1L | 2L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x40000L | 0x100L | 0x200L | 0x400L | 0x800L
                    | 0x10000L | 0x100000L | 0x200000L | 0x400000L | 0x1000L | 0x2000L | 0x4000L | 0x8000L;
            setProperty(90,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(91,  new Variant(5, Short.valueOf((short) 1)));
            bitmask = 0x40L | 4L | 0x20L | 1L | 8L | 0x10L | 2L;
            setProperty(92,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(93,  new Variant(0, "N"));
            setProperty(95,  new Variant(3, Long.valueOf(1L)));
            setProperty(149,  new Variant(3, Long.valueOf(1L)));
            setProperty(96,  new Variant(0, "function"));
            setProperty(97,  new Variant(0, "Y"));
            setProperty(98,  new Variant(2, Character.valueOf('\u0004')));
            setProperty(150,  new Variant(0, "N"));
            setProperty(99,  new Variant(0, "schema"));
            setProperty(100,  new Variant(3, Long.valueOf(21L)));
            setProperty(151,  new Variant(0, "\\"));
            setProperty(101,  new Variant(0, m_host));
            setProperty(102,  new Variant(0, ""));
            setProperty(103,  new Variant(3, Long.valueOf(1L)));
            setProperty(154,  new Variant(3, Long.valueOf(7L)));
            setProperty(155,  new Variant(3, Long.valueOf(0L)));
            setProperty(156,  new Variant(3, Long.valueOf(0L)));
            bitmask = 0x400L | 0x40L | 0x800L | 0x20L | 0x100L | 0x10L;
            setProperty(159,  new Variant(3, Long.valueOf(bitmask)));
            bitmask = 1L | 0x10L | 0x20L | 4L;
            setProperty(157,  new Variant(3, Long.valueOf(bitmask)));
            bitmask = 0x800L | 0x1000L | 1L | 0x400L | 2L | 4L | 0x2000L | 0x80L;
            setProperty(158,  new Variant(3, Long.valueOf(bitmask)));
            bitmask = 2L | 8L | 0x10L | 0x80L | 0x40L | 0x100L;
            setProperty(160,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(94,  new Variant(0, "Y"));
            bitmask = 0x80L | 0x20L | 0x400L | 0x100L | 0x2000L | 0x1000L | 0x1000L | 0x10L;
            setProperty(161,  new Variant(3, Long.valueOf(bitmask)));
            bitmask = 4L | 2L | 1L;
            setProperty(162,  new Variant(3, Long.valueOf(bitmask)));
            bitmask = 1L | 2L | 8L | 0x10L | 0x20L | 0x40L | 0x80L;
            setProperty(163,  new Variant(3, Long.valueOf(bitmask)));
            bitmask = 1L | 2L | 8L | 4L;
            setProperty(164,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(152,  new Variant(3, Long.valueOf(0L)));
            setProperty(153,  new Variant(3, Long.valueOf(0L)));
            bitmask = 0x2000L | 0x4000L | 0x100000L | 1L | 2L | 0x40L | 4L | 0x10L | 8L | 0x400000L | 0x800000L | 0x80L
                    | 0x100L | 0x200L | 0x400L | 0x40000L | 0x800L | 0x1000L;
            setProperty(104,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(105,  new Variant(3, Long.valueOf(31L)));
            setProperty(131,  new Variant(3, Long.valueOf(7L)));
            setProperty(132,  new Variant(0, "table"));
            bitmask = 1L | 4L | 8L | 0x10L | 0x20L | 0x40L | 0x80L | 0x100L;
            setProperty(133,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(134,  new Variant(3, Long.valueOf(bitmask)));
            bitmask = 0x20000L | 0x40000L | 0x80000L | 2L | 0x200L | 8L | 4L | 0x10L | 0x100000L | 0x400L | 0x800L
                    | 0x20L | 1L | 0x40L | 0x1000L | 0x2000L | 0x4000L | 0x80L | 0x100L;
            setProperty(135,  new Variant(3, Long.valueOf(bitmask)));
            setProperty(136,  new Variant(2, Character.valueOf('\u0003')));
            setProperty(137,  new Variant(3, Long.valueOf(10L)));
            setProperty(138,  new Variant(3, Long.valueOf(3L)));
            setProperty(177,  new Variant(3, Long.valueOf(0L)));
            setProperty(1010,  new Variant(0, "N"));
            setProperty(1004,  new Variant(3, Long.valueOf(65000L)));
            setProperty(1005,  new Variant(3, Long.valueOf(65000L)));
        } catch (BadAttrValException baave) {
            throw new ClientErrorException( baave.getMessage() );
        } catch (IncorrectTypeException ite) {
            throw new ClientErrorException( ite.getMessage() );
        } catch (NumericOverflowException noe) {
            throw new ClientErrorException( noe.getMessage() );
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_log);
        disconnect();
    }

    @Override
    public void disconnect() {
        this.lock();
        try {
            LogUtilities.logFunctionEntrance(m_log);

            if (m_protocolStream == null) {
                m_isConnected = false;
                return;
            }

            if (m_isConnected || m_isTimeout){
                try {
                    m_protocolStream.sendMessage(new TerminateRequestMessage());
                    m_protocolStream.flush();
                } catch (ErrorException ee) {
                    LogUtilities.logError( ee, m_log );
                } finally {

                    m_protocolStream.close();

                    try {
                        setProperty( 20, new Variant( 3, Long.valueOf(0L) ) );
                    } catch (BadAttrValException e) {
                        throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t"+e);
                    } catch (ErrorException e) {
                        throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t"+e);
                    } catch (IncorrectTypeException e) {
                        throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t"+e);
                    } catch (NumericOverflowException e) {
                        throw new RuntimeException("Unexpected failure occured while disconnecting: \n\t"+e);
                    }
                    m_isConnected = false;
                }
            } else {
                // Not connected: only close the protocol stream, which closes the socket
                m_protocolStream.close();
            }
        } finally {
            this.unlock();
        }
    }

    @Override
    public VStatement createStatement()
    throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        return new VStatement( this );
    }

    @Override
    public DSILogger getConnectionLog() {
        if (m_log == null)
            m_log = new DSILogger( LOG_PREFIX_NAME +"-" + s_connectionCounter.incrementAndGet() +"-"+ LOG_DATE_FORMAT.get().format( new Date() ) +".log" );
        return m_log;
    }

    @Override
    public void setProperty(int key, Variant value) throws BadAttrValException, ErrorException {
        try{
            if ( key == 19 ) {
                String enabledString = (value.getLong() == 1L) ? "on":"off";
                executeTransactionStatement("set session autocommit to "+enabledString, true);
            }
            else if( key == 26 ) {

                if(value.getLong() == 1L) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level read uncommitted");
                }
                else if (value.getLong() == 2L) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level read committed");
                }
                else if (value.getLong() == 4L) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level repeatable read");
                }
                else if (value.getLong() == 8L) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction isolation level serializable");
                }
                else{
                    value = new Variant(3, Long.valueOf(VConnectionPropertyValue.DEFAULT_TXN_ISOLATION));
                }
            }
            else if( key == 16 ) {
                if(value.getLong() == 1L) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction read only");
                }
                else if (value.getLong() == 0L) {
                    m_simpleQueryExecutor.execute("set session characteristics as transaction read write");
                }
                else{
                    throw new ClientErrorException( "Illegal property value [" + value.getLong()+ "]");
                }
            }

            super.setProperty( key, value );
        } catch (IncorrectTypeException ite) {
            throw new ClientErrorException( ite.getMessage() );
        } catch (NumericOverflowException noe) {
            throw new ClientErrorException( noe.getMessage() );
        }
    }

    /**
     * Sets a property on the client side only, without sending any query to the server.
     */
    public void setPropertySDKOnly(int key, Variant value) throws ClientErrorException {
        try {
            super.setProperty( key, value );
        } catch ( ErrorException e ) {
            throw new ClientErrorException( e.getMessage() );
        }
    }

    @Override
    public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap) throws BadAuthException, GeneralException {

        LogUtilities.logFunctionEntrance(m_log);

        ConnSettingResponseMap responseMap = new ConnSettingResponseMap();

        verifyRequiredSetting( "host", requestMap, responseMap );
        verifyOptionalSetting( "port", requestMap, responseMap );
        verifyOptionalSetting( "database", requestMap, responseMap );
        verifyOptionalSetting( "user", requestMap, responseMap );
        verifyOptionalSetting( "password", requestMap, responseMap);
        verifyOptionalSetting( "loglevel", requestMap, responseMap );
        verifyOptionalSetting( "logpath", requestMap, responseMap );
        verifyOptionalSetting( "lognamespace", requestMap, responseMap );
        verifyOptionalSetting( "autocommit", requestMap, responseMap );
        verifyOptionalSetting("directbatchinsert",requestMap, responseMap);
        verifyOptionalSetting("logintimeout",requestMap, responseMap);
        verifyOptionalSetting("readonly",requestMap, responseMap);
        verifyOptionalSetting("resultbuffersize",requestMap, responseMap);
        verifyOptionalSetting("sessionlabel",requestMap, responseMap);
        verifyOptionalSetting("ssl",requestMap, responseMap);
        verifyOptionalSetting("tlsmode", requestMap, responseMap);
        verifyOptionalSetting("hostnameverifier", requestMap, responseMap);
        verifyOptionalSetting("threepartnaming", requestMap, responseMap);
        verifyOptionalSetting( "transactionisolation", requestMap, responseMap );
        verifyOptionalSetting( "connsettings", requestMap, responseMap );
        verifyOptionalSetting("backupservernode",requestMap, responseMap);
        verifyOptionalSetting("connectionloadbalance",requestMap, responseMap);
        verifyOptionalSetting("jaasconfigname",requestMap, responseMap);
        verifyOptionalSetting("kerberosservicename",requestMap, responseMap);
        verifyOptionalSetting("kerberoshostname",requestMap, responseMap);
        verifyOptionalSetting("oauthaccesstoken",requestMap, responseMap);
        verifyOptionalSetting("oauthrefreshtoken",requestMap, responseMap);
        verifyOptionalSetting("oauthtokenurl",requestMap, responseMap);
        verifyOptionalSetting("oauthclientid",requestMap, responseMap);
        verifyOptionalSetting("oauthclientsecret",requestMap, responseMap);
        verifyOptionalSetting("oauthdiscoveryurl",requestMap, responseMap);
        verifyOptionalSetting("oauthscope",requestMap, responseMap);
        verifyOptionalSetting("streamingbatchinsert",requestMap, responseMap);
        verifyOptionalSetting("disablecopylocal",requestMap, responseMap);
        verifyOptionalSetting("binarytransfer",requestMap, responseMap);
        verifyOptionalSetting("workload",requestMap, responseMap);
        verifyOptionalSetting("oauthbackwardcompatibility",requestMap, responseMap);
        verifyOptionalSetting("networktimeout", requestMap, responseMap);
        verifyOptionalSetting("socketfactoryname", requestMap, responseMap);
        verifyOptionalSetting("sslsocketfactoryname", requestMap, responseMap);
        verifyOptionalSetting("keystorepath", requestMap, responseMap);
        verifyOptionalSetting("truststorepath", requestMap, responseMap);
        verifyOptionalSetting("keystorepassword", requestMap, responseMap);
        verifyOptionalSetting("truststorepassword", requestMap, responseMap);
        verifyOptionalSetting("oauthtruststorepath", requestMap, responseMap);
        verifyOptionalSetting("oauthtruststorepassword", requestMap, responseMap);
        verifyOptionalSetting("enableroutablequeries", requestMap, responseMap);
        verifyOptionalSetting("failonmultinodeplans", requestMap, responseMap);
        verifyOptionalSetting("maxpooledconnectionuses", requestMap, responseMap);
        verifyOptionalSetting("maxpooledconnections", requestMap, responseMap);
        verifyOptionalSetting("maxpooledconnectionspernode", requestMap, responseMap);
        verifyOptionalSetting("metadatacachelifetime", requestMap, responseMap);
        verifyOptionalSetting("nodedownwaittime", requestMap, responseMap);
        verifyOptionalSetting("preferredaddressfamily", requestMap, responseMap);
        verifyOptionalSetting("mars", requestMap, responseMap);
        verifyOptionalSetting("requestcomplextypes", requestMap, responseMap);
        verifyOptionalSetting("sessiontransfersupport", requestMap, responseMap);

        Iterator<String> keysIt = responseMap.getKeysIterator();
        while( keysIt.hasNext() ) {
            String key     = keysIt.next();
            ConnectionSetting cs =  responseMap.getProperty(key);
            ArrayList values = VConnectionPropertyKey.getLegalValueVariants(key);
            if( values != null ) {
                // If we don't have specific legal values, just leave the values set by verify functions
                cs.setValues( values );
            }
            cs.setLabel( VConnectionPropertyKey.getProperyDescription( key ) );
        }

        return responseMap;
    }

    @Override
    public void beginTransaction() throws GeneralException {
        LogUtilities.logFunctionEntrance(m_log);
        m_withinTransaction = true;
    }

    public boolean withinTransaction() {
        return m_withinTransaction;
    }

    @Override
    public void commit() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        executeTransactionStatement("commit", true);
    }

    @Override
    public void rollback() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        try {
            endCurrentCopy();
        } catch (ErrorException e) {
            m_interruptedSBI = false;
            handleError(false, e);
        }

        executeTransactionStatement("rollback", true);
    }

    @Override
    public void createSavepoint( String savepointName)
    throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, savepointName);

        savepointName = quoteIdentifier( savepointName );
        executeTransactionStatement("savepoint " + savepointName, false);
    }

    @Override
    public void releaseSavepoint( String savepointName)
    throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, savepointName);

        savepointName = quoteIdentifier( savepointName );
        executeTransactionStatement("release savepoint " + savepointName, false);
    }

    @Override
    public void rollback( String savepointName)
    throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, savepointName);

        try {
            endCurrentCopy();
        } catch (ErrorException e) {
            m_interruptedSBI = false;
            handleError(false, e);
        }

        savepointName = quoteIdentifier( savepointName );
        executeTransactionStatement("rollback to " + savepointName, true);
    }

    private String quoteIdentifier( String name ) {
        if( ! name.startsWith("\"") ) {
            name = "\"" + name + "\"";
        }
        return name;
    }


    /**
     * Execute transaction related query. This should be used for all transaction API calls.
     */
    private void executeTransactionStatement(String query, boolean closeOpenResults) throws ErrorException {
        lock();
        try {

            if (m_inTransactionAPICall) {
                throw new ClientErrorException( "Illegally in transaction API call scope" );
            }

            while(closeOpenResults && inLRS()) {
                if (m_currentOpenResult == null) {
                    throw new ClientErrorException("Current open result must not be null");
                }
                m_currentOpenResult.close();
            }

            m_inTransactionAPICall = true;
            m_simpleQueryExecutor.execute( query );
        } finally {
            m_inTransactionAPICall = false;
            unlock();
        }
    }

    /**
     * Determines if a transaction API call is currently in progress.
     */
    public boolean inTransactionAPICall() {
        return m_inTransactionAPICall;
    }

    /**
     * Cancels the currently executing query if it belongs to the given statement.
     */
    public void cancelCurrentStatement( VStatement s )
    throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);

        VStatement stmt = getCurrentStatement();
        VResultSet res = getCurrentResult();

        if( stmt == s || (res != null && res.getParentStatement() == s)) {
            m_protocolStream.cancelCurrentStatement();
        }
    }

    public void setLongStringsEnabled(boolean enabled) {
        m_areLongStringEnabled = enabled;
    }

    public void setServerVersion(String serverVersion) {
        try {
            //parse the version string from the server
            String[] versionParts = serverVersion.substring(1).split("[.]");

            int major = tryParseInt(versionParts[0]);
            int minor = tryParseInt(versionParts[1]);
            int patch = 0;
            int branch = 0;
            if (versionParts.length > 2) {
                String[] minorParts = versionParts[2].split("-");
                if (minorParts.length > 0)
                    patch = tryParseInt(minorParts[0]);
                if (minorParts.length > 1) {
                    String branchString = minorParts[1].split("_")[0];
                    branch = tryParseInt(branchString);
                    //only 0-99 fits the two-digit branch field
                    branch = (branch > 99 || branch < 0) ? 0 : branch;
                }
            }

            m_serverVersion = String.format("%02d.%02d.%02d%02d",major,minor,patch,branch);
        } catch (Exception e) {
            LogUtilities.logError("Could not parse the server version string. Server version will remain " + m_serverVersion, m_log);
        }

        LogUtilities.logInfo("Server version is " + m_serverVersion, m_log);
    }
    public String getServerVersion() {
        return m_serverVersion;
    }
    private int tryParseInt(String toParse) {
        int answer = 0;
        try {
            answer = Integer.parseInt(toParse);
        } catch (NumberFormatException e) {
            LogUtilities.logError(e, m_log);
        }
        return answer;
    }

    // The protocol stream is shared across the connection and all its statements.
    public final ProtocolStream getProtocolStream() {
        return this.m_protocolStream;
    }

    public boolean inLRS() {
        return m_inLRS && m_isConnected;
    }

    public void setInLRS(boolean inLRS){
        if( inLRS != m_inLRS ) {
            LogUtilities.logInfo("LRS mode " + (inLRS ? "enabled." : "disabled."), m_log);
        }
        m_inLRS = inLRS;
    }

    /**
     * Executes each item in m_lrsWorkQueue.
     * @see LRSWork
     */
    public void executeLRSWorkQueue() throws ErrorException {
        try {
            for (LRSWork work : m_lrsWorkQueue) {
                work.execute();
            }
        } finally {
            m_lrsWorkQueue.clear();
        }
    }

    /**
     * Adds a piece of deferred work to be executed later
     */
    public void enqueueLRSWork( LRSWork work ) {
        m_lrsWorkQueue.add( work );
    }

    /**
     * Tries to finish reading the current open result and throws an {@link LRSException}
     * if the connection is still in LRS mode (blocking the current statement from executing).
     */
    public void ensureNotInLRS(String sql, long workToSuspend) throws LRSException, ErrorException {
        lock();
        try {
            // First try to empty the result stream of a previously opened query.
            if(m_currentOpenResult != null ) {
                m_currentOpenResult.tryFinishReadingResult();
            }
            if(m_inLRS ) {
                if (m_currentOpenResult == null) {
                    throw new ClientErrorException("Current open result must not be null");
                }
                throw new LRSException(sql, m_currentOpenResult.getResultBufferSize());
            }
        } finally {
            unlock();
        }
    }

    public void setCurrentCopy(VQueryExecutor copyExecutor)
    throws GeneralException {
        LogUtilities.logFunctionEntrance( m_log, copyExecutor );
        m_currentCopyExecutor = copyExecutor;
    }

    public void endCurrentCopy()
    throws ErrorException {
        m_interruptedSBI = false;
        try {
            if ( m_currentCopyExecutor != null ) {
                if(m_streamingBatchInsert &&
                        m_currentCopyExecutor instanceof VStreamQueryExecutor &&
                        !((VStreamQueryExecutor) m_currentCopyExecutor).getIsPreparedExecuteBatch() &&
                        ((VStreamQueryExecutor) m_currentCopyExecutor).getBatchCount() > 0) {
                    m_interruptedSBI = true;
                    throw new ErrorException( DiagState.DIAG_FUNC_SQNCE_ERR,
                            101,
                            VMessageKey.ERROR_STREAMING_BATCH_INSERT_INTERRUPTED.toString());
                }

                m_currentCopyExecutor.endCopy();
            }
        } finally {
            if(!m_interruptedSBI) {
                m_currentCopyExecutor = null;
            }
        }
    }

    public void abortCurrentCopy()
    throws ErrorException {
        m_protocolStream.sendMessage(new CopyErrorRequestMessage((Throwable)null));
    }

    public VQueryExecutor getCurrentCopyExecutor() {
        return m_currentCopyExecutor;
    }

    public void setCurrentServerErrorData( ServerErrorData serverErrorData ) {
        m_currentServerError = serverErrorData;
        if( serverErrorData != null ) {
            m_lastServerError = serverErrorData;
        }
    }

    public ServerErrorData getCurrentServerErrorData( ) {
        return m_currentServerError;
    }

    public ServerErrorData getLastServerErrorData( ) {
        return m_lastServerError;
    }

    public void clearLastServerErrorData( ) {
        LogUtilities.logFunctionEntrance(m_log);
        m_lastServerError = null;
    }

    /**
     * Resets the protocol stream
     */
    public void handleError(boolean forceBinaryProtocol, ErrorException ee)
    throws ErrorException  {
        lock();
        try {
            LogUtilities.logError( ee, m_log );

            if((ee instanceof ClientException) || (m_interruptedSBI)) {
                // Client-side errors and interrupted streaming batch inserts need no protocol reset.
                return;
            }

            try {
                boolean isRollbackError = false;
                if( m_currentServerError != null ) {
                    String errorLevel = m_currentServerError.getErrorLevel();
                    if ( "FATAL".equalsIgnoreCase( errorLevel )) {
                        close();
                        return;
                    }
                    isRollbackError = "ROLLBACK".equalsIgnoreCase( errorLevel );
                }
                else if( getCurrentCopyExecutor() != null ) {
                    // Reset, as we are canceling the copy command.
                    forceBinaryProtocol = false;
                    Throwable t = ee;
                    if( ee.getCause() != null ) {
                        // Check if there's an underlying exception such as an IOException
                        t = ee.getCause();
                    }
                    m_interruptedSBI = false;
                    m_protocolStream.sendMessage(new CopyErrorRequestMessage(t));
                }
                else {
                    forceBinaryProtocol = true;
                }
                //reset the protocol stream
                ResponseMessage respMsg = m_protocolStream.resetProtocolState("Reset protocol state from error", forceBinaryProtocol);
                setInLRS( false );
                setCurrentCopy( null );
                setCurrentResult( null );
                setCurrentServerErrorData( null ); // Clear error, so that next VResultSet won't throw old state
                setServerTxnState( ((ReadyForQueryResponseMessage)respMsg).getTxnState(), isRollbackError, isRollbackError );
            } catch (TransactionStateException tse) {
                throw new ClientErrorException( tse.getMessage() );
            } catch (ErrorException sqle) {
                LogUtilities.logError( sqle, m_log );
                close();  //Terminate connection
                throw sqle;
            }
        } finally {
            this.unlock();
        }
    }

    /**
     * Returns a new unique statement name.
     */
    public String makeStatementName() {
        return "s"+m_statementCounter.incrementAndGet();
    }

    public VMetadataSource
    getMetadataSource( MetadataSourceID sourceID, Map<MetadataSourceColumnTag, String> params,
            String unqualifiedSchemaPattern, String unqualifiedTableName, boolean queryShouldBeVFilter )
    throws ErrorException {
        return
                new VMetadataSource(
                        this, sourceID, params,
                        unqualifiedSchemaPattern, unqualifiedTableName, queryShouldBeVFilter
                        );
    }

    public ITransactionStateListener getTransactionStateListener() {
        return m_transactionListener;
    }

    public void setCurrentResult(VResultSet result){
        LogUtilities.logFunctionEntrance(m_log, result);
        m_currentOpenResult = result;
    }
    public VResultSet getCurrentResult() {
        return m_currentOpenResult;
    }
    public VStatement getCurrentStatement(){
        return m_currentOpenStatement;
    }
    public void setCurrentStatement(VStatement s) {
        LogUtilities.logFunctionEntrance(m_log, s);
        m_currentOpenStatement = s;
    }

    public void setServerTxnState( char txnstate, boolean notifyListener, boolean isRollback )
   throws TransactionStateException{

        if( m_serverTransactionState != txnstate ) {

            m_serverTransactionState = txnstate;

            m_withinTransaction = m_serverTransactionState == 'T';

            try {
                if (notifyListener && !isAutoCommitEnabled() && m_serverTransactionState == 'I') {
                    if(isRollback) {
                        getTransactionStateListener().notifyRollback();
                    } else {
                        getTransactionStateListener().notifyCommit();
                    }
                }
            } catch (ErrorException verr) {
                throw new TransactionStateException( verr );
            }
        }
    }

    public char getServerTxnState(){
        return m_serverTransactionState;
    }

    public boolean isAutoCommitEnabled()
    throws ClientErrorException{

        String message = null;

        try {
            return ( getProperty( 19 ).getLong() == 1L );
        } catch (IncorrectTypeException ite){
            message = ite.getMessage();
        } catch (BadPropertyKeyException bpke) {
            message = bpke.getMessage();
        } catch (ErrorException e){
            message = e.getMessage();
        } catch (NumericOverflowException noe) {
            message = noe.getMessage();
        }
        throw new ClientErrorException( message );
    }

    public boolean isReadOnly()
    throws ClientErrorException {

        String message = null;

        try {
            return ( getProperty( 16 ).getLong() == 1L );
        } catch (IncorrectTypeException ite){
            message = ite.getMessage();
        } catch (BadPropertyKeyException bpke) {
            message = bpke.getMessage();
        } catch (ErrorException e) {
            message = e.getMessage();
        } catch (NumericOverflowException noe){
            message = noe.getMessage();
        }

        throw new ClientErrorException( message );
    }

    public void setDatabaseName(String dbname) {
        m_dbname = dbname;
    }

    public String getDatabaseName() {
        return m_dbname;
    }

    public String getHost() {
        return m_host;
    }

    public String getLogPath() {
        return m_logPath;
    }

    public void setLogPath( String logPath ) {
        m_logPath = logPath;
        m_log.setLogPath(logPath);
    }


    public int getLoginTimeout() {
        return m_loginTimeout;
    }

    public void setLoginTimeout(int loginTimeout) {

        LogUtilities.logInfo("Login timeout set to " + loginTimeout, m_log);
        m_loginTimeout = loginTimeout;

    }

    public int getLoginNetworkTimeout() {
        return m_loginNetworkTimeout;
    }

    public void setLoginNetworkTimeout(int loginNetworkTimeout) {

        LogUtilities.logInfo("LoginNetworktimeout set to " + loginNetworkTimeout, m_log);
        m_loginNetworkTimeout = loginNetworkTimeout;

    }

    public int getLoginNodeTimeout() {
        return m_loginNodeTimeout;
    }

    public void setLoginNodeTimeout(int timeout) {

        LogUtilities.logInfo("LoginNodetimeout set to " + timeout, m_log);
        m_loginNodeTimeout = timeout;

    }

    public String getSocketFactoryName() {
        return m_socketFactoryName;
    }

    public void setSocketFactoryName(String sfname) {

        LogUtilities.logInfo("Socket Factory Name set to " + sfname, m_log);
        m_socketFactoryName = sfname;

    }


    public void setSessionLabel(String sessionlabel) {
        if(sessionlabel.length()> MAX_LABEL_LENGTH) {
            sessionlabel = sessionlabel.substring(0,MAX_LABEL_LENGTH);

        }
        LogUtilities.logInfo("Session label is " + sessionlabel, m_log);
        m_sessionLabel = sessionlabel;
    }

    public String getSessionLabel() {
        return m_sessionLabel;
    }

    /**
     * Returns the TLS mode to use for this connection
     */
    public TLSMode getTLSMode() {
        return m_tlsMode;
    }

    public int getTxnIsolation(){
        try {
            return getProperty( 26 ).getInt();
        } catch (Exception e) {
            return VConnectionPropertyValue.DEFAULT_TXN_ISOLATION;
        }
    }

    public void setLogLevel( String logLevel ) {
        LogUtilities.logInfo("Log level set to "+logLevel, m_log);
        m_log.setLogLevel(LogLevel.getLogLevel(logLevel));
    }

    /**
     * @return The current log level as a string
     */
    public String getLogLevel() {
        return m_log.getLogLevel().toString();
    }

    public void setLogPackage( String logPkg ) {
        LogUtilities.logInfo("Log package set to "+logPkg, m_log);
        m_logPackage = logPkg;
        m_log.setLogPackage(m_logPackage);
    }

    public String getLogNamespace() {
        return m_logPackage;
    }

    public void setServerLocale( String locale, boolean execute )
    throws ErrorException {
        if( execute ) {
            m_simpleQueryExecutor.execute( "set locale to '"+locale+"'" );
        }
        m_locale = locale;
    }

    public String getServerLocale() {
        return m_locale;
    }

    public String getSessionTimezone(){
        return m_sessionTimezone;
    }

    public void updateSessionTimezone( String timezone ) {
        m_sessionTimezone = timezone;
    }

    public void setAndSendSessionTimezone( String timezone )
    throws ErrorException {
        LogUtilities.logInfo("Setting session timezone to "+timezone, m_log);
        m_sessionTimezone = timezone;
        m_simpleQueryExecutor.execute( "set timezone to '"+m_sessionTimezone+"'" );
    }

    public void setUseStrictCatalogFiltering(boolean strict) {
        LogUtilities.logInfo("Strict catalog filtering "+(strict ? "enabled." : "disabled."), m_log);
        m_useStrictCatalogFiltering = strict;
    }

    public boolean getUseStrictCatalogFiltering() {
        return m_useStrictCatalogFiltering;
    }

    public void setAddTzToTimestampParameters(boolean tz) {
        LogUtilities.logInfo("AddTzToTimestampParameters" +(tz ? "enabled." : "disabled."), m_log);
        m_addTzToTimestampParameters = tz;
    }

    public boolean getAddTzToTimestampParameters() {
        return m_addTzToTimestampParameters;
    }

    public boolean getDirectBatchInsert(){
        return m_directBatchInsert;
    }

    public void setDirectBatchInsert(boolean directBatchInsert){
        LogUtilities.logInfo("Direct batch insert "+(directBatchInsert ? "enabled." : "disabled."), m_log);
        m_directBatchInsert = directBatchInsert;
    }

    public long getResultBufferSize(){
        return m_resultBufferSize;
    }

    public void setResultBufferSize(long resultBufferSize) throws GeneralException{

        if(resultBufferSize<=0L){
            resultBufferSize = Long.MAX_VALUE;
        }
        if(m_resultBufferSize != resultBufferSize){
            LogUtilities.logInfo("ResultBufferSize set to " + resultBufferSize, m_log);
        }
        m_resultBufferSize = resultBufferSize;
    }

    public String getServer() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public boolean useStandardConformingStrings(){
        return m_useStandardConformingStrings;
    }

    public void setUseStandardConformingStrings(boolean standard){
        LogUtilities.logInfo("Standard conforming strings " +(standard ? "enabled." : "disabled."), m_log);
        m_useStandardConformingStrings = standard;
    }

    public void setEnableRoutableQueries(boolean enableRoutableQueries) {
        LogUtilities.logInfo("Routable queries "+(enableRoutableQueries?"enabled.":"disabled."), m_log);
        m_enableRoutableQueries = enableRoutableQueries;
    }

    public void setSimpleQueriesOnly(boolean simpleQueriesOnly) {
        m_simpleQueriesOnly = simpleQueriesOnly;
    }

    public void setFailOnMultinodePlans(boolean failOnMultinodePlans) {
        LogUtilities.logInfo("FailOnMultiNodePlans "+(failOnMultinodePlans?"enabled.":"disabled."), m_log);
        m_failOnMultinodePlans = failOnMultinodePlans;
    }

    public void setMaxPooledConnections(int maxPooledConnections) {
        if (maxPooledConnections < 0) {
            maxPooledConnections = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS;
        } else if (maxPooledConnections == 0) {
            maxPooledConnections = Integer.MAX_VALUE;
        }
        LogUtilities.logInfo("MaxPooledConnections set to " + maxPooledConnections, m_log);
        m_maxPooledConnections = maxPooledConnections;
    }

    public void setMaxPooledConnectionsPerNode(int maxPooledConnectionsPerNode) {
        if (maxPooledConnectionsPerNode < 0) {
            maxPooledConnectionsPerNode = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE;
        } else if (maxPooledConnectionsPerNode == 0) {
            maxPooledConnectionsPerNode = Integer.MAX_VALUE;
        }
        LogUtilities.logInfo("MaxPooledConnectionsPerNode set to " + maxPooledConnectionsPerNode, m_log);
        m_maxPooledConnectionsPerNode = maxPooledConnectionsPerNode;
    }

    public void setMaxPooledConnectionUses(int maxPooledConnectionUses) {
        if (maxPooledConnectionUses < 0) {
            maxPooledConnectionUses = VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES;
        } else if (maxPooledConnectionUses == 0) {
            maxPooledConnectionUses = Integer.MAX_VALUE;
        }
        LogUtilities.logInfo("MaxPooledConnectionUses set to " + maxPooledConnectionUses, m_log);
        m_maxPooledConnectionUses = maxPooledConnectionUses;
    }

    public void setNodeDownWaitTime(int nodeDownWaitTime) {
        if (nodeDownWaitTime < 0) {
            nodeDownWaitTime = VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME;
        } else if (nodeDownWaitTime == 0) {
            nodeDownWaitTime = Integer.MAX_VALUE;
        }
        LogUtilities.logInfo("NodeDownWaitTime set to " + nodeDownWaitTime, m_log);
        m_nodeDownWaitTime = nodeDownWaitTime;
    }

    public void setMetadataCacheLifetime(int metadataCacheLifetime) {
        if (metadataCacheLifetime < 0) {
            metadataCacheLifetime = VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME;
        }
        LogUtilities.logInfo("MetadataCacheLifeTime set to " + metadataCacheLifetime, m_log);
        m_metadataCacheLifetime = metadataCacheLifetime;
    }

    public void setPreferredAddressFamily(VConnectionPropertyValue.AddressFamilyPreference addressFamilyPreference) {
        m_preferredAddressFamily = addressFamilyPreference;
        LogUtilities.logInfo("PreferredAddressFamily set to " + m_preferredAddressFamily, m_log);
    }

    public void initializeOAuthAccess() {
        if (getOAuthAccessToken().isEmpty() && !getOAuthRefreshToken().isEmpty() && !tokenRefreshAttempted) {
            tokenRefreshAttempted = true;
            if(getOAuthConnection() == null) {
                throw new OAuthConnection.OAuthMissingParameterException("Error setting up OAuth configuration. Make sure the token url, client ID, and client secret are configured correctly.");
            }
            setOAuthAccessToken(getOAuthConnection().GetActiveToken());
        }
    }

    public VConnectionPropertyValue.AddressFamilyPreference getPreferredAddressFamily() {
        return m_preferredAddressFamily;
    }

    public void setMarsEnabled(boolean marsEnabled) {
        if(m_marsEnabled == marsEnabled) {
            LogUtilities.logInfo("Mars unchanged: it is already " + ((marsEnabled) ? "on" : "off"), m_log);
        } else if(marsEnabled && !(Features.isSupported(Features.Feature.MARS, getEffectiveProtocolVersion()))) {
            LogUtilities.logWarning("Multiple active result sets not enabled; feature is not supported by server", m_log);
        } else {
            m_marsEnabled = marsEnabled;
            LogUtilities.logInfo("Mars set to " + (marsEnabled ? "on" : "off"), m_log);
        }
    }

    public void setServerMarsEnabled(boolean marsEnabled)
    throws ErrorException {
        if( marsEnabled != m_marsEnabled ) {
            if( marsEnabled && !(Features.isSupported(Features.Feature.MARS, getEffectiveProtocolVersion()))) {
                LogUtilities.logWarning("Multiple active result sets not enabled; feature is not supported by server", m_log);
                throw new FeatureNotSupportedClientException( "0A", "Server does not support multiple active result sets", 0 );
            } else {
                m_simpleQueryExecutor.execute( "set mars to "+(marsEnabled?"on":"off") );
                LogUtilities.logInfo("Mars session parameter changed to " + ((marsEnabled) ? "on" : "off"), m_log);
            }
        }
    }

    public boolean getMarsEnabled() {
        return m_marsEnabled;
    }

    public boolean getEnableRoutableQueries() {
        return m_enableRoutableQueries;
    }

    public boolean getSimpleQueriesOnly() {
        return m_simpleQueriesOnly;
    }

    public boolean getFailOnMultiNodePlans() {
        return m_failOnMultinodePlans;
    }

    /** @return the m_maxPooledConnections */
    public int getMaxPooledConnections() {
        return m_maxPooledConnections;
    }

    /** @return the m_maxPooledConnectionsPerNode */
    public int getMaxPooledConnectionsPerNode() {
        return m_maxPooledConnectionsPerNode;
    }

    /** @return the m_maxPooledConnectionUses */
    public int getMaxPooledConnectionUses() {
        return m_maxPooledConnectionUses;
    }

    /** @return the m_nodeDownWaitTime */
    public int getNodeDownWaitTime() {
        return m_nodeDownWaitTime;
    }

    /** @return the m_metadataCacheLifetime */
    public int getMetadataCacheLifetime() {
        return m_metadataCacheLifetime;
    }

    public String getCatalogName() {
        return m_useThreePartNaming?"'"+m_dbname+"'":"NULL";
    }

    public boolean getUseThreePartNaming(){
        return m_useThreePartNaming;
    }

    public void setUseThreePartNaming(boolean threepartnaming)
    throws ClientErrorException {
        LogUtilities.logInfo("Three part naming "+(threepartnaming ? "enabled." : "disabled."), m_log);
        m_useThreePartNaming = threepartnaming;
        try{
            if (m_useThreePartNaming) {
                setProperty(9, new Variant(0, "Y"));
                setProperty(22, new Variant(0, m_dbname));
            } else {
                setProperty(9, new Variant(0, "N"));
                setProperty(22, new Variant(0, null));
            }
        } catch (Exception e) {
            throw new ClientErrorException(e.getMessage());
        }
    }

    public void setHost(String host){
        m_host = host;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public void setBackupServerNode(String backupServerNode){
        LogUtilities.logInfo("Backup server node set to " + backupServerNode, m_log);
        m_backupServerNode = backupServerNode;
        if(m_backupServerNode.equals("")){ // an empty setting means no backup nodes
            m_backupNodes = new String[0];
        }
        else{
            m_backupNodes = m_backupServerNode.split(",");
        }

    }

    public String getBackupServerNode(){
        return m_backupServerNode;
    }

    public String[] getBackupNodes(){
        return m_backupNodes;
    }

    public void setConnectionLoadBalance(boolean connectionLoadBalance){
        LogUtilities.logInfo("Connection load balancing "+(connectionLoadBalance ? "enabled." : "disabled."), m_log);
        m_connectionLoadBalance = connectionLoadBalance;
    }

    public boolean getConnectionLoadBalance(){
        return m_connectionLoadBalance;
    }

    public void setJAASConfigName(String jaasconfigname){
        LogUtilities.logInfo("JAAS config name set to " + jaasconfigname, m_log);
        m_jaasConfigName = jaasconfigname;
    }

    public String getJAASConfigName(){
        return m_jaasConfigName;
    }

    public void setKerberosUsesDefaultValues(boolean kerberosUsesDefaultValues){
        m_kerberosUsesDefaultValues = kerberosUsesDefaultValues;
    }

    public boolean getKerberosUsesDefaultValues(){
        return m_kerberosUsesDefaultValues;
    }

    public void setKerberosServiceName(String kerberosservicename){
        LogUtilities.logInfo("Kerberos service set to " + kerberosservicename, m_log);
        m_kerberosServiceName = kerberosservicename;
    }

    public String getKerberosServiceName(){
        return m_kerberosServiceName;
    }

    public void setKerberosHostName(String kerberoshostname){
        LogUtilities.logInfo("Kerberos host set to " + kerberoshostname, m_log);
        m_kerberosHostName = kerberoshostname;
    }

    public String getKerberosHostName(){
        return m_kerberosHostName;
    }

    public void setOAuthAccessToken(String oauthaccesstoken){
        m_oauthAccessToken = oauthaccesstoken;
    }

    public String getOAuthAccessToken(){
        return m_oauthAccessToken;
    }
    public void setOAuthRefreshToken(String oauthrefreshtoken){
        m_oauthRefreshToken = oauthrefreshtoken;
    }

    public String getOAuthRefreshToken(){
        return m_oauthRefreshToken;
    }

    public void setOAuthJsonConfig(String oauthJsonConfig){
        m_oauthJsonConfig = oauthJsonConfig;
    }

    public String getOAuthJsonConfig(){
        return m_oauthJsonConfig;
    }

    public void setAuthMethod(String authMethod){
        m_authMethod = authMethod;
    }

    public String getAuthMethod(){
        return m_authMethod;
    }

    public void setLegacyOAuthTokenUrl(String oauthtokenurl){
        m_oauthTokenUrl = oauthtokenurl;
    }

    public String getLegacyOAuthTokenUrl(){
        return m_oauthTokenUrl;
    }

    public void setLegacyOAuthClientId(String oauthclientid){
        m_oauthClientId = oauthclientid;
    }

    public String getLegacyOAuthClientId(){
        return m_oauthClientId;
    }

    public void setLegacyOAuthClientSecret(String oauthclientsecret){
        m_oauthClientSecret = oauthclientsecret;
    }

    public String getLegacyOAuthClientSecret(){
        return m_oauthClientSecret;
    }

    public void setLegacyOAuthDiscoveryUrl(String oauthdiscoveryurl){
        m_oauthDiscoveryUrl = oauthdiscoveryurl;
    }

    public String getLegacyOAuthDiscoveryUrl(){
        return m_oauthDiscoveryUrl;
    }

    public void setLegacyOAuthScope(String oauthscope){
        m_oauthScope = oauthscope;
    }

    public String getLegacyOAuthScope(){
        return m_oauthScope;
    }


    public void setStreamingBatchInsert(boolean streamingBatchInsert) throws ClientErrorException{
        LogUtilities.logInfo("Streaming batch inserts "+(streamingBatchInsert ? "enabled." : "disabled."), m_log);
        m_streamingBatchInsert = streamingBatchInsert;

        String boolVal = m_streamingBatchInsert ? "Y" : "N";
        try{
            setProperty(1006, new Variant(0, boolVal));
        } catch (Exception e) {
            throw new ClientErrorException(e.getMessage());
        }
    }

    public boolean getStreamingBatchInsert(){
        return m_streamingBatchInsert;
    }

    public void setRequestComplexTypes(boolean requestcomplextypes)
    throws ClientErrorException {
        LogUtilities.logInfo("Requesting Complex Type Meta Data is "+(requestcomplextypes ? "enabled." : "disabled."), m_log);
        m_requestComplexTypes = requestcomplextypes;
    }

    public boolean getRequestComplexTypes() {
        return m_requestComplexTypes;
    }

    public void setSessionTransferSupport(boolean sessionTransferSupport)
    throws ClientErrorException {
        LogUtilities.logInfo("Requesting session transfer support is "+(sessionTransferSupport ? "enabled." : "disabled."), m_log);
        m_sessionTransferSupport = sessionTransferSupport;
    }

    public boolean getSessionTransferSupport() {
        return m_sessionTransferSupport;
    }

    public void setDisableCopyLocal(boolean disableCopyLocal){
        LogUtilities.logInfo("COPY LOCAL is "+(disableCopyLocal ? "disabled." : "enabled."), m_log);
        m_disableCopyLocal = disableCopyLocal;
    }

    public boolean getDisableCopyLocal(){
        return m_disableCopyLocal;
    }

    public void setBinaryTransfer(boolean binaryTransfer){
        LogUtilities.logInfo("Binary transfer is "+(binaryTransfer ? "enabled." : "disabled."), m_log);
        m_binaryTransfer = binaryTransfer;
    }

    public boolean getBinaryTransfer(){
        return m_binaryTransfer;
    }

    public void setWorkload(String workload){
        LogUtilities.logInfo("Workload set to " + workload, m_log);
        m_workload = workload;
    }

    public String getWorkload(){
        return m_workload;
    }

    public void setOAuthBackwardCompatibility(boolean oauthBackwardCompatibility) {
        m_oauthBackwardCompatibility = oauthBackwardCompatibility;
    }

    public boolean getOAuthBackwardCompatibility(){
        return m_oauthBackwardCompatibility;
    }

    public void setNetworkBufferSize(int networkBufferSize){
        m_networkBufferSize = networkBufferSize > 0 ? networkBufferSize : VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE;
        if (m_networkBufferSize != VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE){
            LogUtilities.logInfo("NetworkBufferSize set to " + networkBufferSize, m_log);
        }
    }

    private void setNetworkTimeoutMember(int networkTimeout) throws IOException {
        m_networkTimeout = networkTimeout >= 0 ? networkTimeout : 0;
        if (networkTimeout < 0){
            LogUtilities.logWarning("User specified illegal network timeout value: "+networkTimeout, m_log);
        }
        LogUtilities.logInfo("NetworkTimeout set to " + m_networkTimeout, m_log);
    }

    public void setNetworkTimeout(int networkTimeout) throws IOException {
        setNetworkTimeoutMember(networkTimeout);
        m_protocolStream.setNetworkTimeout(m_networkTimeout);
    }

    public int getNetworkTimeout() {
        return m_networkTimeout;
    }

    public int getNetworkBufferSize(){
        return m_networkBufferSize;
    }

    @Override
    protected void doReset() throws ErrorException {
    }

    public void setConnSettings( String connsettings ) {
        if( ! "".equals( connsettings ) ) {
            LogUtilities.logInfo("ConnSettings set to " + connsettings, m_log);
        }
        m_connSettingsSql = connsettings;
    }

    public String getConnSettings() {
        return m_connSettingsSql;
    }

    /**
     * Sets the TLS mode for this connection.
     */
    public void setTLSMode( TLSMode tlsMode) {
        LogUtilities.logInfo("TLSMode set to " + tlsMode.toString(), m_log);
        m_tlsMode = tlsMode;
    }

    public boolean getReadOnly()
    {
        try {
            return ( getProperty( 16 ).getLong() == 1 );
        } catch (Exception e) {
            return false;
        }
    }

    public String getUser() {
        return m_user;
    }

    public void setSearchPath( String searchpath, boolean execute )
    throws ErrorException {
        searchpath = searchpath.trim();
        if( "".equals( searchpath ) ) {
            return;
        }

        String[] paths = searchpath.split( "," );
        int len = searchpath.length() + 2 * paths.length + "set search_path to ".length();
        StringBuilder q = new StringBuilder(len);
        q.append( "set search_path to " );

        for( int i = 0 ; i < paths.length ; i++ ) {
            q.append( quoteIdentifier( paths[i].trim() ) );
            if( i < paths.length - 1 )
                q.append( "," );
        }

        if( execute ) {
            m_simpleQueryExecutor.execute( q.toString() );
        }
    }

    public String getSearchPath()
    throws ErrorException, IncorrectTypeException {
        VResultSet res = m_simpleQueryExecutor.execute("show search_path");
        res.moveToNextRow();
        DataWrapper wrapper = new DataWrapper();
        res.getData( 1, 0L, -1L, wrapper );
        return wrapper.getVarChar( );
    }

    public boolean useStringBatchInserts(){
        return m_stringBatchInsert;
    }

    public void setStringBatchInsert(boolean stringBatchInsert){
        m_stringBatchInsert = stringBatchInsert;
    }

    public boolean isClosed(){
        return !m_isConnected;
    }

    @Override
    public boolean isAlive() {
        try {
            m_connectionLock.lockInterruptibly();
            try {
                if (!isClosed()) {
                    try {
                        if (inLRS()) {
                            try {
                                m_currentOpenResult.tryFinishReadingResult();
                            } catch (ErrorException e) {
                                handleError(false, e);
                            }
                        } else if (m_currentCopyExecutor != null) {
                            LogUtilities.logDebug("Connection isValid() check doesn't work during streaming process (Batch Insert or Copy Local)", m_log);
                        } else {
                            m_protocolStream.resetProtocolState("Connection isValid() check.", true);
                        }
                    } catch (ErrorException e) {
                        close();
                        LogUtilities.logInfo("Failed to communicate with server during isAlive(). Connection is probably closed.", m_log);
                    }
                }
                return !isClosed();
            } finally {
                unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void setAddressList(AddressList addressList) {
        this.m_addressList = addressList;
    }
    public AddressList getAddressList() {
        return this.m_addressList;
    }
    /**
     * Set value to client info property.
     * @param name, name of client info property.
     * @param value, value of client info property.
     * @throws ClientInfoException
     */
    @Override
    public void setClientInfoProperty(String name, String value) throws ClientInfoException {
        LogUtilities.logFunctionEntrance(m_log);
        if (name.equals(CLIENT_INFO_PROPERTY_APPLICATION_NAME)) {
            setApplicationNameClientInfoProperty(value);
        } else if (name.equals(CLIENT_INFO_PROPERTY_CLIENT_USER)) {
            setUserClientInfoProperty(value);
        } else {
            setLocalClientInfoProperty(name, value);
        }
    }

    private void setApplicationNameClientInfoProperty(String value) throws ClientInfoException {
        try {
            if (value == null) {
                m_simpleQueryExecutor.execute("select set_client_label('')");
                LogUtilities.logInfo("Client label is set to (null)", m_log);

            } else {
                // Quotes in the label are doubled so it stays a single string literal
                m_simpleQueryExecutor.execute("select set_client_label('" + value.replace("'", "''") + "')");
                // only truncate before logging if label is too long
                LogUtilities.logInfo("Client label is set to "+(value.length()>MAX_LABEL_LENGTH ? value.substring(0, MAX_LABEL_LENGTH) : value), m_log);
            }
        } catch (ErrorException e) {
            LogUtilities.logError(e, m_log);
            Map<String, FailedPropertiesReason> failedPropertiesMap = new HashMap<>();
            failedPropertiesMap.put(CLIENT_INFO_PROPERTY_APPLICATION_NAME, FailedPropertiesReason.UNKNOWN);
            throw new ClientInfoException(e.getDiagState(),
                    100024, CLIENT_INFO_PROPERTY_APPLICATION_NAME,
                    failedPropertiesMap
            );
        }

    }

    private void setUserClientInfoProperty(String value) throws ClientInfoException {
        // Do not send clientuser property to the server;
        // trim the value to the max length of its client info data, then store it locally
        ClientInfoData cid = m_clientInfoProperties.get(CLIENT_INFO_PROPERTY_CLIENT_USER);
        if (cid != null && value != null && value.length() > cid.getMaxLength()) {
            super.setClientInfoProperty(CLIENT_INFO_PROPERTY_CLIENT_USER, value.substring(0, cid.getMaxLength()));
        } else {
            super.setClientInfoProperty(CLIENT_INFO_PROPERTY_CLIENT_USER, value);
        }
    }

    public void setLocalClientInfoProperty(String name, String value) throws ClientInfoException {
        super.setClientInfoProperty(name, value);
    }
    public ProtocolUtils.ProtocolVersion getEffectiveProtocolVersion() {
        return m_effectiveProtocolVersion;
    }
    public void setEffectiveProtocolVersion(ProtocolUtils.ProtocolVersion effectiveProtocolVersion) {
        m_effectiveProtocolVersion = effectiveProtocolVersion;
        if (m_marsEnabled && !Features.isSupported(Features.Feature.MARS, m_effectiveProtocolVersion)) {
            m_marsEnabled = false;
            LogUtilities.logWarning("Multiple active result sets are disabled; feature is not supported by server", m_log);
        }
        if (m_requestComplexTypes && !Features.isSupported(Features.Feature.ComplexTypes, m_effectiveProtocolVersion)) {
            m_requestComplexTypes = false;
            LogUtilities.logWarning("Complex Type support is disabled; feature is not supported by server", m_log);
        }
    }
    public void setSessionTransferInfo(byte[] sessionTransferInfo) {
        this.m_sessionTransferInfo = sessionTransferInfo;
    }
    public byte[] getSessionTransferInfo() {
        return this.m_sessionTransferInfo;
    }
}
