/*
 * Holds connection settings as a bean: each property setter stores a string under a fixed
 * lowercase key in one private map, and each property getter reads that key back. Getters parse
 * booleans and numbers on every read, and most substitute a default when the key is absent or
 * holds null. When a connection is built through the inherited machinery, getProperties overlays
 * the non-null map entries onto the superclass's Properties, so this map is the state shared by
 * the accessors and the connection path. A static block registers the driver class name and an
 * error-message component name once, at class load. The protected overrides supply the
 * sub-protocol, URL sub-name parsing, the JDBC version and an object factory built for that
 * version.
 */
package com.nortebex.jdbc;

import com.nortebex.core.VConnectionPropertyKey;
import com.nortebex.core.VConnectionPropertyValue;
import com.nortebex.core.VDriver;
import com.nortebex.jdbc.common.AbstractDataSource;
import com.nortebex.jdbc.common.AbstractDriver;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.jdbc.hybrid.HybridAbstractDataSource;
import com.nortebex.jdbc.interfaces.IJDBCObjectFactory;
import com.nortebex.security.TLSMode;
import com.nortebex.support.LogLevel;
import com.nortebex.util.Versions;
import com.nortebex.utilities.JDBCVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Typed setters store String.valueOf of their argument, so boolean, int and long entries written
 * through a setter parse back through the getter of the same type. The exception is the short port
 * getter reading an int-written port.
 */
public class DataSource extends HybridAbstractDataSource implements javax.sql.DataSource {
    static {
        // Runs once when the class is loaded, before any constructor or instance method, so the
        // driver name and error-message component are registered before the first data source is
        // used.
        AbstractDataSource.initialize(VDriver.class.getName());
        AbstractDriver.setErrorMessageComponentName("Vertica");
    }

    /**
     * Keys are lowercase property names and values are their string forms. A String setter given
     * null stores null, which the getters treat as unset and getProperties skips. No entry is ever
     * removed, so a key stays until it is overwritten.
     */
    private Map<String, String> m_properties = new HashMap<String, String>();

    public DataSource() {
        // Nothing to do.
    }

    public boolean areBatchInsertsDirect() {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
        // stored text reads as false, the same as an absent key.
        String value = m_properties.get("directbatchinsert");
        if (null == value) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    public String getDatabase() {
        // No default is applied: this getter, like getHost, getLocale, getSessionLabel and
        // getUser, returns null when the key was never set or was set to null.
        return m_properties.get("database");
    }

    public String getHost() {
        return m_properties.get("host");
    }

    public String getLocale() {
        return m_properties.get("locale");
    }

    public String getSessionTimezone() {
		String value = m_properties.get("sessiontimezone");
		// An absent key becomes the empty string rather than null, unlike the plain String getters
		// that return the raw map value.
		return (value == null) ? "" : value;
    }

    @Override
    public int getLoginTimeout() {
        // Integer.valueOf throws NumberFormatException on non-numeric text, but setLoginTimeout
        // stores String.valueOf of an int, so 30 is stored as "30" and read back as 30. An unset
        // key yields 0.
        String value = m_properties.get("logintimeout");
        if (null == value) {
            return 0;
        }
        return Integer.valueOf(value);
    }

    public int getLoginNetworkTimeout() {
        // Same storage and parsing as getLoginTimeout, under its own key; 0 when never set.
        String value = m_properties.get("loginnetworktimeout");
        if (null == value) {
            return 0;
        }
        return Integer.valueOf(value);
    }

    public int getLoginNodeTimeout() {
        String value = m_properties.get("loginnodetimeout");
        if (null == value) {
            return 0;
        }
        return Integer.valueOf(value);
    }

    public String getSocketFactoryName() {
        String value = m_properties.get("socketfactoryname");
        if (null == value) {
            return "";
        }
        return value;
    }

    public String getSSLSocketFactoryName() {
        String value = m_properties.get("sslsocketfactoryname");
        // setSSLSocketFactoryName turns null into "" before storing, so this returns "" both when
        // the name was never set and when it was cleared with null.
        if (null == value) {
            return "";
        }
        return value;
    }

    public long getResultBufferSize() {
        String value = m_properties.get("resultbuffersize");
        if (null == value) {
            // Long.valueOf keeps the full long range written by setResultBufferSize; for example,
            // 8192 is stored as "8192" and read back as 8192.
            return VConnectionPropertyValue.DEFAULT_RESULT_BUFFER_SIZE;
        }
        return Long.valueOf(value);
    }

    public short getPort() {
        String value = m_properties.get("port");
        if (null == value) {
            return VConnectionPropertyValue.DEFAULT_PORT;
        }
        // Short.valueOf accepts only -32768 to 32767, so a larger value written by setPort(int),
        // such as 50000, makes this call throw NumberFormatException; getPortInt parses the same
        // entry as an int.
        return Short.valueOf(value);
    }

    public int getPortInt() {
        String value = m_properties.get("port");
        if (null == value) {
            return VConnectionPropertyValue.DEFAULT_PORT;
        }
        // Reads the same "port" entry as getPort, but as an int, so a value outside the short
        // range is returned intact. When unset, the default port is returned as an int.
        return Integer.valueOf(value);
    }

    public boolean isReadOnly() {
        String value = m_properties.get("readonly");
        if (null == value) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    public String getSearchPath() {
        String value = m_properties.get("searchpath");
        if (null == value) {
            return "";
        }
        return value;
    }

    public String getSessionLabel() {
        return m_properties.get("sessionlabel");
    }

    /**
     * If the {@code transactionisolation} property hasn't been set,
     * return the {@link Connection#TRANSACTION_READ_COMMITTED} isolation level,
     * which is default isolation level for Vertica connections.
     *
     * @return The isolation level for connections created by this {@link DataSource}.
     */
    public int getTransactionIsolation() {
        String value = m_properties.get("transactionisolation");
        if (null == value) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        return Integer.valueOf(value);
    }

    /**
     * @return Whether autocommit must be turned on upon connection.
     */
    public boolean isAutoCommitOnByDefault() {
        String value = m_properties.get("autocommit");
        if(null == value){
          // Autocommit stays on unless a value was stored; for example,
          // setAutoCommitOnByDefault(false) stores "false", and this then returns false.
          return true;
        }
        return Boolean.parseBoolean(value);
    }

    public boolean isSslEnabled() {
        // Derives encryption from the resolved TLS mode instead of reading the "ssl" entry, so a
        // tlsmode entry overrides whatever setSslEnabled stored.
        return TLSMode.fromString(getTLSMode()).requiresEncryption();
    }

    public String getTLSMode() {
        // Resolution order: an explicit tlsmode entry first, then the legacy ssl flag, then the
        // default. Each result passes through TLSMode.toString, so callers always see the
        // canonical spelling.
        String tlsMode = m_properties.get("tlsmode");
        if (tlsMode != null) {
            return TLSMode.fromString(tlsMode).toString();
        }
        // Fall back to the ssl property.
        String ssl = m_properties.get("ssl");
        if (ssl != null) {
            // ssl of "true" maps to VERIFY_CA and any other ssl text maps to DISABLE; for example,
            // setSslEnabled(true) with no tlsmode set yields VERIFY_CA.toString().
            return (Boolean.parseBoolean(ssl) ? TLSMode.VERIFY_CA : TLSMode.DISABLE).toString();
        }
        return VConnectionPropertyValue.DEFAULT_TLSMODE.toString();
    }

    public String getHostNameVerifier() {
        return m_properties.get("hostnameverifier");
    }

    public boolean useConnectionLoadBalance() {
        String value = m_properties.get("connectionloadbalance");
        if (null == value) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    public String getBackupServerNode() {
        return m_properties.get("backupservernode");
    }

    public String getUser() {
        return m_properties.get("user");
    }

    /**
     * Always throws, since java.util.logging is not used.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("java.util.logging not used");
    }

    public void setAutoCommitOnByDefault(boolean isAutoCommitOnByDefault){
      m_properties.put("autocommit", String.valueOf(isAutoCommitOnByDefault));
    }

    @Deprecated
    public void setBatchInsertsDirect(boolean areBatchInsertsDirect){
      m_properties.put("directbatchinsert",
                       String.valueOf(areBatchInsertsDirect));
    }

    public void setDatabase(String database) {
        m_properties.put("database", database);
    }

    public void setHost(String host) {
        m_properties.put("host", host);
    }

    public void setLocale(String locale) {
        m_properties.put("locale", locale);
    }

    public void setSessionTimezone(String tz) {
    	m_properties.put("sessiontimezone", tz);
    }

    @Override
    public void setLoginTimeout(int timeoutSeconds) {
        // Overrides the javax.sql.DataSource setter; the value lives only in the map and reaches
        // connections through getProperties.
        m_properties.put("logintimeout", String.valueOf(timeoutSeconds));
    }

    public void setLoginNetworkTimeout(int timeoutSeconds) {
        m_properties.put("loginnetworktimeout", String.valueOf(timeoutSeconds));
    }

    public void setLoginNodeTimeout(int timeoutSeconds) {
        m_properties.put("loginnodetimeout", String.valueOf(timeoutSeconds));
    }

    public void setSSLSocketFactoryName(String name) {
    	// Null is stored as "" so that getProperties forwards an explicit empty name rather than
    	// skipping the key.
    	if(null == name){
    		name = "";
    	}

        m_properties.put("sslsocketfactoryname", name);
    }

    public void setSocketFactoryName(String name) {
    	if(null == name){
    		name = "";
    	}
        m_properties.put("socketfactoryname", name);
    }

    public void setResultBufferSize(long resultBufferSize) {
        m_properties.put("resultbuffersize",
                         String.valueOf(resultBufferSize));
    }

    /**
     * This overload and the short overload below write the same "port" key, so whichever ran last
     * decides what getPort and getPortInt read.
     */
    public void setPort(int port) {
        m_properties.put("port", String.valueOf(port));
    }

    public void setPort(short port) {
        m_properties.put("port", String.valueOf(port));
    }

    public void setReadOnly(boolean readOnly){
      m_properties.put("readonly",
                               String.valueOf(readOnly));
    }

    public void setSessionLabel(String sessionLabel) {
        m_properties.put("sessionlabel", sessionLabel);
    }

    public void setSslEnabled(boolean isSslEnabled) {
        // Writes only the legacy flag. getTLSMode consults it only when no tlsmode entry exists,
        // so after setTLSMode this call no longer changes isSslEnabled.
        m_properties.put("ssl", String.valueOf(isSslEnabled));
    }

    public void setTLSMode(String tlsMode) {
        // Normalizes on write through TLSMode.fromString, so the stored text is already the
        // canonical form that getTLSMode returns.
        m_properties.put("tlsmode", TLSMode.fromString(tlsMode).toString());
    }

    public void setHostNameVerifier(String hostNameVerifier) {
        m_properties.put("hostnameverifier", hostNameVerifier);
    }

    public void setThreePartNaming(boolean useThreePartNaming) {
        m_properties.put("threepartnaming", String.valueOf(useThreePartNaming));
    }

    public void setSearchPath(String searchPath) {
        m_properties.put("searchpath", searchPath);
    }

    public void setBackupServerNode(String serverNode) {
        m_properties.put("backupservernode", serverNode);
    }

    public void setUser(String user) {
        m_properties.put("user", user);
    }

    public void setConnectionLoadBalance(boolean connectionLoadBalance) {
        m_properties.put("connectionloadbalance", String.valueOf(connectionLoadBalance));
    }

    public boolean useThreePartNaming() {
        String value = m_properties.get("threepartnaming");
        if (null == value) {
            // Three-part naming is enabled by default unless overridden by user.
            return true;
        }
        // Any stored text other than "true", including "false" from setThreePartNaming(false),
        // turns three-part naming off.
        return Boolean.parseBoolean(value);
    }

    public String getJAASConfigName() {
        String value = m_properties.get("jaasconfigname");
        if (null == value) {
            // A fixed fallback name is returned when the key is unset; setJAASConfigName(null)
            // stores null, which also produces this fallback.
            return "verticajdbc";
        }
        return value;
    }

    public void setJAASConfigName(String jaasConfigName) {
        m_properties.put("jaasconfigname", jaasConfigName);
    }

    public String getKerberosServiceName() {
        String value = m_properties.get("kerberosservicename");
        if (null == value) {
            // As with the JAAS name, a fixed fallback service name covers both an absent key and a
            // stored null.
            return "vertica";
        }
        return value;
    }

    public void setKerberosServiceName(String kerberosServiceName) {
        m_properties.put("kerberosservicename", kerberosServiceName);
    }

    public String getKerberosHostName() {
        String value = m_properties.get("kerberoshostname");
        if (null == value) {
            // An unset Kerberos host name reads as "" rather than null; getProperties forwards the
            // key only if a non-null value was stored.
            return "";
        }
        return value;
    }

    public void setKerberosHostName(String kerberosHostName) {
        m_properties.put("kerberoshostname", kerberosHostName);
    }

    public String getOAuthAccessToken() {
        String value = m_properties.get("oauthaccesstoken");
        // The empty string stands for an unset token, so callers never receive null from this
        // getter.
        if (null == value) {
            return "";
        }
        return value;
    }

    public void setOAuthAccessToken(String oAuthAccessToken) {
        m_properties.put("oauthaccesstoken", oAuthAccessToken);
    }

    public String getAuthMethod() {
        String value = m_properties.get("authmethod");
        if (value == null) {
            return "";
        }
        return value;
    }

    public void setAuthMethod(String authMethod) {
        m_properties.put("authmethod", authMethod);
    }

    @Deprecated
    public String getOAuthRefreshToken() {
        // The deprecated OAuth accessors here and below share one pattern: absent or null reads as
        // "", and their entries still reach getProperties while non-null.
        String value = m_properties.get("oauthrefreshtoken");
        if (null == value) {
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthRefreshToken(String oAuthRefreshToken) {
        m_properties.put("oauthrefreshtoken", oAuthRefreshToken);
    }

    @Deprecated
    public String getOAuthTokenUrl() {
        String value = m_properties.get("oauthtokenurl");
        if (null == value) {
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthTokenUrl(String oAuthTokenUrl) {
        m_properties.put("oauthtokenurl", oAuthTokenUrl);
    }

    @Deprecated
    public String getOAuthClientId() {
        String value = m_properties.get("oauthclientid");
        if (null == value) {
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthClientId(String oAuthClientId) {
        m_properties.put("oauthclientid", oAuthClientId);
    }

    @Deprecated
    public String getOAuthClientSecret() {
        String value = m_properties.get("oauthclientsecret");
        if (null == value) {
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthClientSecret(String oAuthClientSecret) {
        m_properties.put("oauthclientsecret", oAuthClientSecret);
    }

    @Deprecated
    public String getOAuthDiscoveryUrl() {
        String value = m_properties.get("oauthdiscoveryurl");
        if (null == value) {
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthDiscoveryUrl(String oAuthDiscoveryUrl) {
        m_properties.put("oauthdiscoveryurl", oAuthDiscoveryUrl);
    }

    @Deprecated
    public String getOAuthScope() {
        String value = m_properties.get("oauthscope");
        if (null == value) {
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthScope(String oAuthScope) {
        m_properties.put("oauthscope", oAuthScope);
    }

    public boolean getStreamingBatchInsert() {
		String value = m_properties.get("streamingbatchinsert");
		// Streaming batch insert defaults to false, so it is enabled only by an explicit true.
		if (value == null) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}

    public void setStreamingBatchInsert(boolean streamingBatchInsert) {
		m_properties.put("streamingbatchinsert", String.valueOf(streamingBatchInsert));
	}

    public boolean getDisableCopyLocal(){
        String value = m_properties.get("disablecopylocal");
        // Copy-local stays allowed by default; only a stored "true" disables it.
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    public void setDisableCopyLocal(boolean disableCopyLocal) {
		m_properties.put("disablecopylocal", String.valueOf(disableCopyLocal));
	}

    public boolean getBinaryTransfer(){
        String value = m_properties.get("binarytransfer");
        // Binary transfer, complex-type requests and session transfer support all default to true,
        // so only an explicit false, or any stored text other than "true", turns them off.
        if (value == null) {
          return true;
        }
        return Boolean.parseBoolean(value);
    }

    public void setBinaryTransfer(boolean binaryTransfer){
        m_properties.put("binarytransfer", String.valueOf(binaryTransfer));
    }

    public boolean getRequestComplexTypes(){
      String value = m_properties.get("requestcomplextypes");
      if (value == null) {
        return true;
      }
      return Boolean.parseBoolean(value);
    }

    public void setRequestComplexTypes(boolean requestComplexTypes){
      m_properties.put("requestcomplextypes", String.valueOf(requestComplexTypes));
    }

    public String getWorkload() {
        String value = m_properties.get("workload");
        // The workload name reads as "" when unset; setWorkload(null) stores null, which also
        // reads as "".
        if (value == null) {
            return "";
        }

        return value;
    }

    public void setWorkload(String workloadName) {
        m_properties.put("workload", workloadName);
    }

    public boolean getSessionTransferSupport(){
      String value = m_properties.get("sessiontransfersupport");
      if (value == null) {
        return true;
      }
      return Boolean.parseBoolean(value);
    }

    public void setSessionTransferSupport(boolean sessionTransferSupport){
      m_properties.put("sessiontransfersupport", String.valueOf(sessionTransferSupport));
    }

    public boolean getOAuthBackwardCompatibility(){
      String value = m_properties.get("oauthbackwardcompatibility");
      // OAuth backward compatibility is off unless set to true.
      if (value == null) {
        return false;
      }
      return Boolean.parseBoolean(value);
    }

    public void setOAuthBackwardCompatibility(boolean isOAuthBackwardCompatible){
      m_properties.put("oauthbackwardcompatibility", String.valueOf(isOAuthBackwardCompatible));
    }

    public void setConnSettings(String connSettings) {
        m_properties.put("connsettings", connSettings);
    }

    public String getConnSettings() {
        String value = m_properties.get("connsettings");
        // Connection settings text is returned as "" when unset, so callers can append or parse it
        // without a null check.
        if (null == value) {
            return "";
        }
        return value;
    }

    @Deprecated
    public boolean getEnableRoutableQueries() {
        String value = m_properties.get("enableroutablequeries");
        if (null == value) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    @Deprecated
    public void setEnableRoutableQueries(boolean enable) {
        m_properties.put("enableroutablequeries", String.valueOf(enable));
    }

    @Deprecated
    public boolean getFailOnMultiNodePlans() {
        String value = m_properties.get("failonmultinodeplans");
        if (null == value) {
            // Unlike the other deprecated flags, this one defaults to true when unset.
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    @Deprecated
    public void setFailOnMultiNodePlans(boolean enable) {
        m_properties.put("failonmultinodeplans", String.valueOf(enable));
    }

    @Deprecated
    public void setMaxPooledConnectionUses(int maxPooledConnectionUses) {
        m_properties.put("maxpooledconnectionuses", String.valueOf(maxPooledConnectionUses));
    }

    @Deprecated
    public int getMaxPooledConnectionUses() {
        String value = m_properties.get("maxpooledconnectionuses");
        if (null == value) {
            // The pooling, cache-lifetime and node-wait getters fall back to constants from
            // VConnectionPropertyValue and parse stored values with Integer.valueOf.
            return VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTION_USES;
        }
        return Integer.valueOf(value);
    }

    @Deprecated
    public void setMaxPooledConnections(int maxPooledConnections) {
        m_properties.put("maxpooledconnections", String.valueOf(maxPooledConnections));
    }

    @Deprecated
    public int getMaxPooledConnections() {
        String value = m_properties.get("maxpooledconnections");
        if (null == value) {
            return VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS;
        }
        return Integer.valueOf(value);
    }

    @Deprecated
    public void setMaxPooledConnectionsPerNode(int maxPooledConnectionsPerNode) {
        m_properties.put("maxpooledconnectionspernode", String.valueOf(maxPooledConnectionsPerNode));
    }

    @Deprecated
    public int getMaxPooledConnectionsPerNode() {
        String value = m_properties.get("maxpooledconnectionspernode");
        if (null == value) {
            return VConnectionPropertyValue.DEFAULT_MAX_POOLED_CONNECTIONS_PER_NODE;
        }
        return Integer.valueOf(value);
    }

    @Deprecated
    public int getMetadataCacheLifetime() {
        String value = m_properties.get("metadatacachelifetime");
        if (null == value) {
            return VConnectionPropertyValue.DEFAULT_METADATA_CACHE_LIFETIME;
        }
        return Integer.valueOf(value);
    }

    @Deprecated
    public void setMetadataCacheLifetime(int metadataCacheLifetime) {
        m_properties.put("metadatacachelifetime", String.valueOf(metadataCacheLifetime));
    }

    @Deprecated
    public int getNodeDownWaitTime() {
        String value = m_properties.get("nodedownwaittime");
        if (null == value) {
            return VConnectionPropertyValue.DEFAULT_NODE_DOWN_WAIT_TIME;
        }
        return Integer.valueOf(value);
    }

    @Deprecated
    public void setNodeDownWaitTime(int nodeDownWaitTime) {
        m_properties.put("nodedownwaittime", String.valueOf(nodeDownWaitTime));
    }

    public void setPreferredAddressFamily(String preferredAddressFamiliy) {
        m_properties.put("preferredaddressfamily", preferredAddressFamiliy);
    }

    public String getPreferredAddressFamily() {
        String value = m_properties.get("preferredaddressfamily");
        if (null == value) {
            // The default is an object turned into text with toString, so this getter always
            // returns a String, matching what the setter stores.
            return VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY.toString();
        }
        return value;
    }
    
    public void setMarsEnabled(boolean mars) {
        m_properties.put("mars", String.valueOf(mars));        
    }
    
    public boolean getMarsEnabled() {
        String value = m_properties.get("mars");
        // MARS is off unless set to true through setMarsEnabled.
        if (null == value) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    public String getLogNameSpace() {
        String value = m_properties.get("lognamespace");
        if (null == value) {
            // The log namespace defaults to "com.nortebex" when not set.
            return "com.nortebex";
        }
        return value;
    }
    
    public void setNetworkTimeout(int networkTimeout) {
        m_properties.put("networktimeout", String.valueOf(networkTimeout));
    }

    public int getNetworkTimeout() {
        String value = m_properties.get("networktimeout");
        if (null == value) {
            // A network timeout of 0 is returned when the key was never set.
            return 0;
        }
        return Integer.valueOf(value);
    }

    public void setLogNameSpace(String logNameSpace) {
        m_properties.put("lognamespace", logNameSpace);        
    }

    @Override
    public void setLogLevel(String logLevel) {
        // Hands the value to the superclass first and then records it. getLogLevel reads only the
        // map and getProperties forwards it, so both see the raw text, which LogLevel.getLogLevel
        // converts on each read.
        super.setLogLevel(logLevel);
        m_properties.put("loglevel", logLevel);
    }

    @Override
    public LogLevel getLogLevel() {
        String value = m_properties.get("loglevel");
        if (null == value) {
            // Without a stored level, the default from VConnectionPropertyValue applies,
            // regardless of what the superclass received.
            return VConnectionPropertyValue.DEFAULT_LOG_LEVEL;
        }
        return LogLevel.getLogLevel(value);
    }

    @Override
    public void setLogDirectory(String logDirectory) {
        // Like setLogLevel, hands the directory to the superclass and mirrors it under "logpath",
        // the key that getLogDirectory reads and getProperties forwards.
        super.setLogDirectory(logDirectory);
        m_properties.put("logpath", logDirectory);
    }

    @Override
    public String getLogDirectory() {
        String value = m_properties.get("logpath");
        if(null == value){
            return "";
        }
        return value;
    }

    public void setKeyStorePath(String keyStorePath){
        m_properties.put("keystorepath", keyStorePath);
    }

    public String getKeyStorePath(){
        // The key and trust store paths and passwords all read as "" when unset, so TLS setup
        // receives empty text rather than null.
        String value = m_properties.get("keystorepath");
        if (null == value){
            return "";
        }
        return value;
    }

    public void setTrustStorePath(String trustStorePath){
        m_properties.put("truststorepath", trustStorePath);
    }

    public String getTrustStorePath(){
        String value = m_properties.get("truststorepath");
        if (null == value){
            return "";
        }
        return value;
    }

    public void setTrustStorePassword(String trustStorePassword){
        m_properties.put("truststorepassword", trustStorePassword);
    }

    public String getTrustStorePassword(){
        String value = m_properties.get("truststorepassword");
        if (null == value){
            return "";
        }
        return value;
    }

    public void setKeyStorePassword(String keyStorePassword){
        m_properties.put("keystorepassword", keyStorePassword);
    }

    public String getKeyStorePassword(){
        String value = m_properties.get("keystorepassword");
        if (null == value){
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthTrustStorePath(String oAuthTrustStorePath){
        m_properties.put("oauthtruststorepath", oAuthTrustStorePath);
    }

    @Deprecated
    public String getOAuthTrustStorePath(){
        // The deprecated OAuth trust store path and password follow the same empty-string fallback
        // as the main trust store accessors.
        String value = m_properties.get("oauthtruststorepath");
        if (null == value){
            return "";
        }
        return value;
    }

    @Deprecated
    public void setOAuthTrustStorePassword(String oAuthTrustStorePassword){
        m_properties.put("oauthtruststorepassword", oAuthTrustStorePassword);
    }

    @Deprecated
    public String getOAuthTrustStorePassword(){
        String value = m_properties.get("oauthtruststorepassword");
        if (null == value){
            return "";
        }
        return value;
    }

    //////////////////////////
    //// Non Public Api //////
    //////////////////////////

    @Override
    protected IJDBCObjectFactory createIJDBCObjectFactory() {
		// Builds the factory for the version returned by getJDBCVersion, so both follow
		// Versions.getJDBCVersion.
		return new VJDBCObjectFactory(getJDBCVersion());
	}

    @Override
    protected Properties getProperties() {
        // Starts from the superclass's Properties and overlays the map, so a key present in both
        // takes this class's value; for example, after setHost("db1") the result maps "host" to
        // "db1" whatever the superclass supplied.
        Properties properties = super.getProperties();
        for (Map.Entry<String, String> entry : m_properties.entrySet()) {
            // Properties extends Hashtable, which throws NullPointerException on a null value.
            // Entries cleared by passing null to a String setter are therefore skipped, and the
            // key keeps whatever value the superclass gave it.
            if (null == entry.getValue()) {
                continue;
            }
            properties.put(entry.getKey(),  entry.getValue());
        }
        return properties;
    }

	@Override
    protected String getSubProtocol() {
        // Supplies the fixed sub-protocol name to the inherited data source code.
        return "vertica";
    }

    @Override
	protected boolean parseSubName(String vsubname, Properties connProperties) {
		// Delegates URL sub-name parsing to VConnectionPropertyKey, which fills connProperties;
		// its boolean result is passed back unchanged.
		return VConnectionPropertyKey.parseSubName(vsubname, connProperties);
     }

    @Override
    protected JDBCVersion getJDBCVersion() {
		return Versions.getJDBCVersion();
	}

    //////////////////////////////////////////
    //// DataSource Interface Methods ////////
    //////////////////////////////////////////

    ////////////////
    //// Wrapper Methods
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Both wrapper methods pass this instance to WrapperUtilities, so unwrap and isWrapperFor
        // apply the same rule to this data source.
        return WrapperUtilities.unwrap(iface,this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface,this);
    }

}
