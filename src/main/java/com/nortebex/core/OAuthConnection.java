/*
 * Obtains an OAuth access token by exchanging a stored refresh token at a token endpoint over
 * HTTP(S). Settings come from the constructor arguments, and values from an optional JSON config
 * string replace them field by field. GetActiveToken is the entry point. If a discovery URL is
 * set, it first fetches the discovery document and takes its token_endpoint. It then posts a
 * form-encoded refresh_token grant and returns the access_token from the JSON reply. Each HTTPS
 * request gets a TLSv1.2 socket factory built from the resolver's key store, plus a replacement
 * hostname verifier when the config turns validation off.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.security.TrustStoreResolver;
import com.nortebex.shaded.google.gson.JsonElement;
import com.nortebex.shaded.google.gson.JsonObject;
import com.nortebex.shaded.google.gson.JsonParser;
import com.nortebex.shaded.google.gson.JsonSyntaxException;
import com.nortebex.support.LogUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class OAuthConnection {
    /**
     * Sent as refresh_token in the POST body; it is passed to URLEncoder.encode, so a null here
     * fails the request and is reported as a connection error.
     */
    String refreshToken;
    String tokenUrl;
    String clientId;
    String clientSecret;
    /**
     * A non-empty value makes GetActiveToken use the discovered endpoint instead of tokenUrl;
     * length() is called on it, so it must be non-null.
     */
    String discoveryUrl;
    /**
     * Optional: it is appended to the request body only when it is non-null and non-empty.
     */
    String scope;
    // The "true" state is the default.
    boolean validateCertHostname = true;
    /**
     * Its getKeyStore is called on every HTTPS request to build that request's trust managers.
     */
    TrustStoreResolver m_trustStore;
    DSILogger m_log;

    /**
     * Direct arguments are stored first so that ParseJsonConfig, which runs last, can replace
     * them; a null or empty jsonConfig leaves them exactly as given.
     */
    public OAuthConnection(String refreshToken,  String tokenUrl, String clientId, String clientSecret, String discoveryUrl, String scope, String jsonConfig,  TrustStoreResolver trustStore, DSILogger log) {
        this.refreshToken = refreshToken;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.discoveryUrl = discoveryUrl;
        this.scope = scope;
        this.m_trustStore = trustStore;
        this.m_log = log;

        if (jsonConfig != null && !jsonConfig.isEmpty()) {
            ParseJsonConfig(jsonConfig);
        }
    }

    /**
     * Tries the exact key, then its all-lowercase form, e.g. OAuthScope then oauthscope; a mixed
     * form such as oAuthScope matches neither. A key absent under both names yields "", which
     * callers treat as not set.
     */
    private String ParseJsonField(JsonObject jsonObj, String jsonField) {
        JsonElement jsonFieldElement = jsonObj.get(jsonField);
        if (jsonFieldElement != null) {
            return jsonFieldElement.getAsString();
        }

        // Fall back to the lowercase form of the field name
        JsonElement lowerCaseElement = jsonObj.get(jsonField.toLowerCase());
        if (lowerCaseElement != null) {
            return lowerCaseElement.getAsString();
        }

        return "";
    }

    /**
     * Public, so it can also be called after construction to layer another config over the current
     * values. A non-empty JSON value replaces its field. An absent or empty one keeps the current
     * value and logs a warning when that value is non-empty.
     */
    public void ParseJsonConfig(String jsonConfig) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObj = parser.parse(jsonConfig).getAsJsonObject();
            String field = "";

            field = ParseJsonField(jsonObj, "OAuthTokenUrl");
            if (!field.isEmpty()) {
                tokenUrl = field;
            } else if (!tokenUrl.isEmpty()) {
                LogUtilities.logWarning("Value for field OAuthTokenUrl is set in both json config and direct parameter.", m_log);
            }

            field = ParseJsonField(jsonObj, "OAuthDiscoveryUrl");
            if (!field.isEmpty()) {
                discoveryUrl = field;
            } else if (!discoveryUrl.isEmpty()) {
                LogUtilities.logWarning("Value for field OAuthDiscoveryUrl is set in both json config and direct parameter.", m_log);
            }

            field = ParseJsonField(jsonObj, "OAuthClientId");
            if (!field.isEmpty()) {
                clientId = field;
            } else if (!clientId.isEmpty()) {
                LogUtilities.logWarning("Value for field OAuthClientId is set in both json config and direct parameter.", m_log);
            }

            field = ParseJsonField(jsonObj, "OAuthClientSecret");
            if (!field.isEmpty()) {
                clientSecret = field;
            } else if (!clientSecret.isEmpty()) {
                LogUtilities.logWarning("Value for field OAuthClientSecret is set in both json config and direct parameter.", m_log);
            }

            field = ParseJsonField(jsonObj, "OAuthScope");
            if (!field.isEmpty()) {
                scope = field;
            } else if (!scope.isEmpty()) {
                LogUtilities.logWarning("Value for field OAuthScope is set in both json config and direct parameter.", m_log);
            }

            // Only write to the validate hostname switch if the field is found in the config,
            // and if the value is "false".
            field = ParseJsonField(jsonObj, "OAuthValidateHostname");
            // Matching is exact and case-sensitive: only "false" clears the flag, while "False",
            // "0" or any other value leaves it unchanged, and nothing here sets it back to true.
            if (!field.isEmpty() && field.equals("false")) {
                validateCertHostname = false;
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is rethrown as the unchecked configuration exception, so the
            // constructor itself can throw it.
            throw new OAuthConfigurationException("Invalid JSON string provided for OAuth configuration", e);
        }
    }

    /**
     * Does nothing while validateCertHostname is true or the connection is plain HTTP, leaving the
     * connection's default verifier in place; callers run it before touching the connection's
     * streams, which is when the TLS handshake happens.
     */
    private void SetHostnameValidation(HttpURLConnection connection) {
        // When hostname validation is disabled, accept any non-empty hostname.
        if (!validateCertHostname) {
            if (connection instanceof HttpsURLConnection) {
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return !(hostname.isEmpty() || hostname.equals(null));
                    }
                };
                ((HttpsURLConnection) connection).setHostnameVerifier(allHostsValid);
            }
        }
    }

    /**
     * Builds trust managers from the resolver's key store and puts them in a TLSv1.2 context with
     * no client key managers and the default random source. If getKeyStore returns null,
     * TrustManagerFactory falls back to the platform's default trust store.
     */
    private void SetCustomizedSSLSocketFactory(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            try {
                KeyStore keystore = m_trustStore.getKeyStore();
                
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keystore);

                String protocol = "TLSv1.2";
                TrustManager[] tm = tmf.getTrustManagers();
                
                SSLContext ctx = SSLContext.getInstance(protocol);
                ctx.init(null, tm, null);
                
                SSLSocketFactory customizedFactory = ctx.getSocketFactory();
                ((HttpsURLConnection) connection).setSSLSocketFactory(customizedFactory);
                LogUtilities.logInfo("set CustomizedSSLSocketFactory for OAuth", m_log);
            } catch (Exception e) {
                throw new OAuthConfigurationException("Cannot set Customized SSLSocketFactory", e);
            }
        }
    }

    /**
     * Posts a refresh_token grant with the client credentials in the form body, each value
     * URL-encoded as UTF-8, e.g. a scope of "a b" is sent as scope=a+b. Returns the raw response
     * body; on an HTTP error status the server's error body goes into the exception message.
     */
    private String GetTokenResponse(String url) {
        try {
            String urlParams = "grant_type=refresh_token"
                             + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
                             + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                             + "&refresh_token=" + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8);

            if (scope != null && !scope.isEmpty()) {
                urlParams += "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);
            }
            // Content-Length is the UTF-8 byte count; after URL-encoding the body is pure ASCII,
            // so bytes and characters agree.
            byte[] postData = urlParams.getBytes("UTF-8");
            int postDataLength = postData.length;
            URL requestURL = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) requestURL.openConnection();
            try {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                httpURLConnection.setRequestProperty("charset", "UTF-8");
                httpURLConnection.setRequestProperty("Accept", "application/json");

                // Both are set before getOutputStream, which opens the connection; after that they
                // would no longer apply to the handshake.
                SetCustomizedSSLSocketFactory(httpURLConnection);
                SetHostnameValidation(httpURLConnection);

                // Writing the body and then calling getInputStream sends the request;
                // getInputStream throws on an error status, which sends control to the catch
                // below.
                httpURLConnection.getOutputStream().write(postData);
                BufferedInputStream reader = new BufferedInputStream(httpURLConnection.getInputStream());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Reads until -1 (end of stream) and decodes the whole buffer once, so a
                // multi-byte UTF-8 character is never split during decoding.
                int result = reader.read();
                while(result != -1) {
                    byte b = (byte)result;
                    buf.write(b);
                    result = reader.read();
                }
                return buf.toString("UTF-8");
            }
            catch (Exception e) {
                String responseValue = "";
                try {
                    BufferedInputStream errorStream = new BufferedInputStream(httpURLConnection.getErrorStream());
                    ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream();
                    int result = errorStream.read();
                    while(result != -1) {
                        byte b = (byte)result;
                        errorBuffer.write(b);
                        result = errorStream.read();
                    }
                    responseValue = errorBuffer.toString("UTF-8");
                }
                catch (Exception errEx) {
                    LogUtilities.logWarning("Error reading error stream from failed OAuth token refresh: "+errEx.toString(), m_log);
                    throw new OAuthTokenRefreshException("Error when trying to refresh token", e);
                }
                throw new OAuthTokenRefreshException("Error when trying to refresh token, response was: "+responseValue, e);
            }
            finally {
                // Runs on every path, including after the return above, so the connection is
                // always released.
                httpURLConnection.disconnect();
            }
        } catch (OAuthTokenRefreshException e) {
            throw e;
        } catch (Exception e) {
            throw new OAuthTokenRefreshException("Error connecting to token refresh server: ", e);
        }
    }

    /**
     * GETs the discovery document and returns its token_endpoint as a string. A missing key makes
     * get return null and the next call throw; the catch below turns that into a discovery
     * exception, and because a successful response has no error stream, the message carries no
     * body.
     */
    private String DiscoverTokenEndpoint(String url) {
        try {
            URL requestURL = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) requestURL.openConnection();

            try {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestMethod("GET");

                SetCustomizedSSLSocketFactory(httpURLConnection);
                SetHostnameValidation(httpURLConnection);

                BufferedInputStream reader = new BufferedInputStream(httpURLConnection.getInputStream());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int result = reader.read();
                while(result != -1) {
                    byte b = (byte)result;
                    buf.write(b);
                    result = reader.read();
                }
                String responseValue = buf.toString("UTF-8");

                JsonParser parser = new JsonParser();
                JsonObject jsonObj = parser.parse(responseValue).getAsJsonObject();

                return jsonObj.get("token_endpoint").getAsString();
            }
            catch (Exception e) {
                String responseValue = "";
                try {
                    BufferedInputStream errorStream = new BufferedInputStream(httpURLConnection.getErrorStream());
                    ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream();
                    int result = errorStream.read();
                    while(result != -1) {
                        byte b = (byte)result;
                        errorBuffer.write(b);
                        result = errorStream.read();
                    }
                    responseValue = errorBuffer.toString("UTF-8");
                }
                catch (Exception errEx) {
                    LogUtilities.logWarning("Error reading error stream from failed OAuth token endpoint discovery: "+errEx.toString(), m_log);
                    throw new OAuthEndpointDiscoveryException("Error when fetching token endpoints", e);
                }
                throw new OAuthEndpointDiscoveryException("Error when fetching token endpoints, response was: "+responseValue, e);
            }
            finally {
                httpURLConnection.disconnect();
            }
        } catch (OAuthEndpointDiscoveryException e) {
            throw e;
        } catch (Exception e) {
            throw new OAuthEndpointDiscoveryException("Error connecting to identity provider: ", e);
        }
    }

    /**
     * Makes up to two network calls per invocation and caches nothing. The local copy keeps a
     * discovered endpoint from overwriting the field, so discovery runs again on every call.
     */
    public String GetActiveToken() {
        String tokenUrl = this.tokenUrl;

        if (discoveryUrl.length() > 0) {
            // Do discovery process to determine the endpoint to connect to
            tokenUrl = DiscoverTokenEndpoint(discoveryUrl);
        }

        String responseValue = GetTokenResponse(tokenUrl);

        // The reply must be a JSON object with a string access_token. A missing key, a non-object
        // or an unparsable reply all become a refresh exception carrying the underlying failure as
        // its cause.
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObj = parser.parse(responseValue).getAsJsonObject();
            return jsonObj.get("access_token").getAsString();
            }
        catch (Exception e) {
            throw new OAuthTokenRefreshException("Failed when parsing token refresh response. ",e);
        }
    }

    /**
     * Declared as an inner class, so constructing one needs an OAuthConnection instance; catching
     * it by type does not.
     */
    public class OAuthConfigurationException extends RuntimeException {
        public OAuthConfigurationException(String message, Exception base) {
            super(message, base);
        }
    }

    /**
     * Thrown for failures of the refresh POST and for replies that cannot be read as a token.
     */
    public class OAuthTokenRefreshException extends RuntimeException {
        public OAuthTokenRefreshException(String message, Exception base) {
            super(message, base);
        }
    }

    /**
     * Thrown for failures while fetching or reading the discovery document.
     */
    public class OAuthEndpointDiscoveryException extends RuntimeException {
        public OAuthEndpointDiscoveryException(String message, Exception base) {
            super(message, base);
        }
    }

    /**
     * Unlike the three above, it is static, so it can be created without an OAuthConnection, and
     * it carries a message only, with no cause.
     */
    public static class OAuthMissingParameterException extends RuntimeException {
        public OAuthMissingParameterException(String message) {
            super(message);
        }
    }
}
