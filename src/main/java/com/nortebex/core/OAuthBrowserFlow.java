/*
 * Runs an OAuth authorization-code flow with PKCE through the system browser and returns an access
 * token. init must be called first: it copies the JSON configuration into the instance fields,
 * fetches the auth and token URLs from a discovery document when either is missing, and then
 * checks that client id, auth URL and token URL are set. doAuth then picks a free local port for
 * the redirect URL, opens the browser at the authorization URL, and waits on a local socket for
 * the redirect that carries the code. It finally posts that code, with the PKCE verifier, to the
 * token endpoint. Failures surface as RuntimeException subclasses.
 */
package com.nortebex.core;

import com.nortebex.security.TrustStoreResolver;
import com.nortebex.shaded.google.gson.Gson;
import com.nortebex.shaded.google.gson.JsonElement;
import com.nortebex.shaded.google.gson.JsonObject;
import com.nortebex.shaded.google.gson.JsonParser;
import com.nortebex.shaded.google.gson.JsonSyntaxException;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class OAuthBrowserFlow {
    /**
     * Filled by setAuthCode from the redirect and read by requestAccessToken, so it stays empty
     * until doAuth has got past the browser step.
     */
    String authCode = "";
    String clientSecret = "";
    String clientId = "";
    /**
     * Set by setRedirectUrl, then parsed again by setAuthCode to get the port to listen on, and
     * sent once more in the token request.
     */
    String redirectUrl = "";
    String authUrl = "";
    String tokenUrl = "";
    String scope = "";
    String discoveryUrl = "";
    /**
     * Turned off only by the configuration value "false", spelled exactly that way.
     */
    boolean validateHost = true;
    static final String grant_type = "authorization_code";
    /**
     * The verifier must be generated before the challenge, because generateCodeChallenge hashes
     * this field.
     */
    String codeVerifier = "";
    String codeChallenge = "";
    TrustStoreResolver trustStore;

    /**
     * The order matters: discovery reads the URLs that parsing filled in, and the required-field
     * check has to run after discovery may have supplied them. Any failure, whatever its type, is
     * rethrown as a JsonConfigurationException that keeps only the message.
     */
    public void init(String JsonConfig, TrustStoreResolver storeResolver) throws RuntimeException {
        this.trustStore = storeResolver;
        try {
            ParseJsonConfig(JsonConfig);
            SetTokenAndAuthUrlFromDiscoveryUrl();
            EnsureRequiredFieldsEntered();
        }
        catch (Exception e) {
            throw new JsonConfigurationException("Error initializing from JSON configuration file: " + e.getMessage());
        }
    }

    private void ParseJsonConfig(String JsonConfig) throws RuntimeException {
        // A null or empty configuration is rejected before Gson sees it.
        if (!(JsonConfig != null && !JsonConfig.isEmpty())) {
            throw new JsonConfigurationException("A Json configuration must be included when doing browser OAuth flow.");
        }
        // Parse the JSON configuration
        try {
            // getAsJsonObject throws IllegalStateException when the top-level JSON is not an
            // object; that is not a JsonSyntaxException, so it leaves this method and init wraps
            // it.
            JsonObject config = new Gson().fromJson(JsonConfig, JsonElement.class).getAsJsonObject();
            // A field is copied only when its key is present with a non-empty value, so absent
            // keys keep the field's default.
            String resultString = "";

            // Read token and authorization urls and the client credentials.
            if (!(resultString = ParseJsonField(config, "OAuthTokenUrl")).isEmpty())
                tokenUrl = resultString;
            if (!(resultString = ParseJsonField(config, "OAuthAuthUrl")).isEmpty())
                authUrl = resultString;
            if (!(resultString = ParseJsonField(config, "OAuthClientId")).isEmpty())
                clientId = resultString;
            if (!(resultString = ParseJsonField(config, "OAuthClientSecret")).isEmpty())
                clientSecret = resultString;

            if (!(resultString = ParseJsonField(config, "OAuthDiscoveryUrl")).isEmpty())
                discoveryUrl = resultString;
            if (!(resultString = ParseJsonField(config, "OAuthScope")).isEmpty())
                scope = resultString;
            // Any value other than exact "false", such as "False" or "no", leaves host name
            // validation on.
            if (!(resultString = ParseJsonField(config, "OAuthValidateHostname")).isEmpty()) {
                if (resultString.equals("false"))
                    validateHost = false;
            }
        } catch (JsonSyntaxException e) {
            throw new JsonConfigurationException("Invalid JSON string provided for OAuth configuration: " + e.getMessage());
        }
    }

    /**
     * The exact key is tried first, then its all-lower-case form, so "OAuthTokenUrl" also matches
     * "oauthtokenurl" but not "OAUTHTOKENURL". When neither key is present the result is "".
     */
    private String ParseJsonField(JsonObject config, String fieldName) {
        JsonElement element;
        if ((element = config.get(fieldName)) != null) {
            return element.getAsString();
        }
        if ((element = config.get(fieldName.toLowerCase())) != null) {
            return element.getAsString();
        }
        return "";
    }

    private void SetTokenAndAuthUrlFromDiscoveryUrl() {
        // Discovery is skipped when no discovery URL is given or when both URLs are already set;
        // if only one of them was configured, discovery overwrites both.
        if (discoveryUrl.isEmpty() || (!tokenUrl.isEmpty() && !authUrl.isEmpty())) {
            return;
        }
        StringBuilder response = new StringBuilder();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(discoveryUrl).openConnection();
            con.setRequestMethod("GET");
            // The TLS and host name settings must be applied before getResponseCode, because that
            // call opens the connection.
            SetCustomizedSSLSocketFactory(con);
            SetHostnameValidation(con);

            int responseCode = con.getResponseCode();

            // Any status other than 200, including other 2xx codes, is treated as an error.
            if (responseCode != 200)
                throw new OAuthURLFormattingException("Error getting authorization and token urls. Response code: " + responseCode);

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String responseLine;
            while ((responseLine = in.readLine()) != null) {
                response.append(responseLine);
            }
            in.close();

            JsonObject json = JsonParser.parseString(response.toString()).getAsJsonObject();
            // If either endpoint key is missing, get returns null and the NullPointerException
            // that follows is not an IOException, so it passes this catch and init wraps it.
            String authEndpoint = json.get("authorization_endpoint").getAsString();
            String tokenEndpoint = json.get("token_endpoint").getAsString();
            authUrl = getValueOrEmpty(authEndpoint);
            tokenUrl = getValueOrEmpty(tokenEndpoint);

        } catch (IOException e) {
            throw new OAuthBrowserException("Error using discovery url: " + e.getMessage());
        }
    }

    private void EnsureRequiredFieldsEntered() throws RuntimeException {
        // HashMap iteration order is unspecified, so when several fields are missing, which one
        // the message names is not fixed.
        HashMap<String, String> requirements = new HashMap<>();
        requirements.put("Client Id", clientId);
        requirements.put("Auth url", authUrl);
        requirements.put("Token url", tokenUrl);
        for (String check : requirements.keySet()) {
            String value = requirements.get(check);
            if (value == null || value.isEmpty()) {
                throw new OAuthBrowserMissingFieldException("Missing field for browser auth flow: " + check);
            }
        }
    }

    /**
     * The redirect URL has to exist before the authorization request embeds it and the token
     * request repeats it, and the code has to be captured before the token request.
     */
    public String doAuth() throws RuntimeException {
        setRedirectUrl();
        setAuthCode();
        return requestAccessToken();
    }

    private void setRedirectUrl() {
        int port = -1;
        try {
            // Port 0 asks the OS for any free port; the socket is closed at once and only the
            // number is kept, so setAuthCode can bind that port again.
            ServerSocket serverSocket = new ServerSocket(0);
            try {
                port = serverSocket.getLocalPort();
            } finally {
                if (serverSocket != null) serverSocket.close();
            }
        } catch (IOException e) {
            throw new ServerStartException("Unable to assign an open port to redirect url: " + e.getMessage());
        }
        redirectUrl = "http://localhost:" + port;
    }

    private void setAuthCode() throws RuntimeException {
        // This random state value goes out in the URL and must come back in the redirect.
        String stateToken = UUID.randomUUID().toString();
        codeVerifier = generateCodeVerifier();
        codeChallenge = generateCodeChallenge();
        // The challenge and the state are added unencoded, since base64url text and UUID text
        // contain only URL-safe characters.
        String uri = authUrl + "?client_id=" + encode(clientId) + "&response_type=code"
                + "&redirect_uri=" + encode(redirectUrl) + "&state=" + stateToken
                + "&code_challenge=" + codeChallenge + "&code_challenge_method=S256";
        scope = getValueOrEmpty(scope);
        if (!scope.isEmpty()) {
            uri += "&scope=" + encode(scope);
        }
        // This check comes before any socket is bound, so a headless environment fails without
        // opening a port.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new UnsupportedEnvironmentException("Can't open browser in this environment.");
        }
        int port = -1;
        String host = "";
        try {
            // The redirect URL is parsed again to reuse the port and the host ("localhost") chosen
            // in setRedirectUrl.
            URI address = new URI(redirectUrl);
            port = address.getPort();
            host = address.getHost();
        } catch (URISyntaxException e) {
            throw new OAuthURLFormattingException("Redirect URL improperly formatted: " + e.getMessage());
        }
        ServerSocket serverSocket = null;
        try {
            // The host resolves to a loopback address, so only local clients can connect, and a
            // backlog of 0 lets the implementation choose its default. The 60-second timeout
            // applies to accept only: a timeout there becomes a ServerStartException, because the
            // SocketTimeoutException handler below covers only the reading step.
            serverSocket = new ServerSocket(port, 0, InetAddress.getByName(host));
            serverSocket.setSoTimeout(60000);
        } catch (IOException e) {
            throw new ServerStartException("Unable to start server on port " + port + ": " + e.getMessage());
        }
        try {
            URI authUri = new URI(uri);
            // The listener is already bound when the browser opens, so the redirect cannot arrive
            // before something is listening.
            Desktop.getDesktop().browse(authUri);
        } catch (IOException | URISyntaxException e) {
            throw new OAuthURLFormattingException("Unable to open URL: " + e.getMessage());
        }
        Socket connection = null;
        if (serverSocket != null) {
            try {
                connection = serverSocket.accept();
            } catch (IOException e) {
                throw new ServerStartException("Unable to start server on port " + port + ": " + e.getMessage());
            }
        }
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder request = new StringBuilder();
            String line = "";
            // Read the request from the local http client up to the blank line ending the headers.
            // The code=... parameters are then taken from the request line, up to the space before the protocol.
            while ((line = input.readLine()) != null) {
                request.append(line).append("\r\n");
                if (line.isEmpty()) {
                    break;
                }
            }
            String[] msgLines = request.toString().split("\r\n");
            for (String msg : msgLines) {
                // The first line that contains "code=" is taken as the request line. For "GET
                // /?code=abc&state=xyz HTTP/1.1", index 6 is just past "GET /?", and the search
                // for a space starts at index 8 and finds the one before "HTTP", which gives
                // "code=abc&state=xyz".
                if (msg.contains("code=")) {
                    int codeIndexStart = 6;
                    int codeIndexEnd = msg.indexOf(' ', codeIndexStart + 2);
                    String msgTmp = msg.substring(codeIndexStart, codeIndexEnd);
                    HashMap<String, String> map = new HashMap<>();
                    String[] entries = msgTmp.split("&");
                    for (String part : entries) {
                        // Values are kept as sent, without URL-decoding; a value that itself
                        // contains "=" keeps only the part before its second "=".
                        String[] keyValue = part.split("=");
                        map.put(keyValue[0], keyValue[1]);
                    }
                    String retStateToken = map.get("state");
                    authCode  = map.get("code");

                    if (authCode  == null || authCode .isEmpty())
                        throw new RuntimeException("Didn't get an authorization code from endpoint!");
                    // The returned state is compared, ignoring case, with the UUID that was sent.
                    if (!retStateToken.equalsIgnoreCase(stateToken))
                        throw new RuntimeException("State token doesn't match!");

                    // Send a response page back to the browser.
                    returnToBrowser(connection);
                    break;
                }
            }
        } catch (SocketTimeoutException e){
            throw new ServerStopException("Timeout waiting for response from client: " + e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException("An error occurred during browser flow: " + e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    throw new ServerStopException("Problem closing socket object: " + e.getMessage());
                }
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    throw new ServerStopException("Problem closing server socket: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes a minimal HTTP/1.0 reply: status line, headers, blank line and body, joined by CRLF
     * with none after the body. The Content-Length is the body's character count, which matches
     * its byte count only while the body stays ASCII.
     */
    private void returnToBrowser(Socket connection) {
        try {
            PrintWriter response = new PrintWriter(connection.getOutputStream(), true);

            List<String> headers = new ArrayList<String>();
            headers.add("HTTP/1.0 200 OK");
            headers.add("Content-Type: text/html");
            String bodyText =
   "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>OAuth Response for Vertica JDBC</title></head>" +
   "<body>Your identity was confirmed and propagated to Vertica JDBC driver. You can close this window and go back to where you started.</body></html>";
            headers.add(String.format("Content-Length: %s", bodyText.length()));
            headers.add("");
            headers.add(bodyText);
            // Because the check is i > 0, CRLF goes only between items, and the empty item
            // produces the blank line that separates the headers from the body.
            for (int i = 0; i < headers.size(); i++) {
                if (i > 0) {
                    response.print("\r\n");
                }
                response.print(headers.get(i));
            }
            // A PrintWriter with autoflush flushes only on println, so this explicit flush is what
            // sends the reply.
            response.flush();
        } catch (IOException e) {
            throw new OAuthBrowserException("Error displaying response from redirect url: " + e.getMessage());
        }
    }

    /**
     * Posts a form-encoded authorization_code grant with the PKCE verifier and returns the
     * access_token field of the JSON reply.
     */
    private String requestAccessToken() throws RuntimeException{
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(tokenUrl).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("accept", "application/json");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // With a secret, the credentials go in a Basic header; without one, only the client_id
            // and the verifier in the body go with the code.
            if (!clientSecret.isEmpty()) {
                // client id and client secret are attached to authorization header.
                String identify = clientId + ":" + clientSecret;
                // For example, "id:secret" becomes the header "Basic aWQ6c2VjcmV0".
                String encoding = Base64.getEncoder().encodeToString((identify).getBytes(StandardCharsets.UTF_8));
                con.setRequestProperty("Authorization", "Basic " + encoding);
            }
            // These must be set before getOutputStream, which connects.
            SetCustomizedSSLSocketFactory(con);
            SetHostnameValidation(con);

            // Send the request.
            con.setDoOutput(true);
            // try-with-resources closes the stream, which ends the body before getResponseCode.
            // writeBytes keeps only the low byte of each char; that is enough here because every
            // part is URL-encoded or base64url ASCII.
            try(DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
                String data = "grant_type=" + grant_type + "&redirect_uri=" + encode(redirectUrl)
                        + "&code=" + encode(authCode) + "&client_id=" + encode(clientId) + "&code_verifier=" + codeVerifier;
                out.writeBytes(data);
            }

            // Only status 400 gets its own message; for other error statuses getInputStream throws
            // an IOException, which the catch below turns into an OAuthURLFormattingException.
            if (con.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new OAuthBrowserException("Server responded with a Bad Request (HTTP 400) when trying to get access token");
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String respLine;
                while ((respLine = in.readLine()) != null) {
                    response.append(respLine);
                }
            }
            JsonObject json = JsonParser.parseString(response.toString()).getAsJsonObject();
            return json.get("access_token").getAsString();
        } catch (MalformedURLException e) {
            throw new OAuthURLFormattingException("Invalid token URL: " + tokenUrl + ": " + e.getMessage());
        } catch (IOException e) {
            throw new OAuthURLFormattingException("Error while opening token URL: " + tokenUrl + ": " + e.getMessage());
        }
    }


    /**
     * When validateHost is false and the connection uses HTTPS, a verifier that returns true for
     * every host name is installed, so a host name that does not match the certificate no longer
     * fails the handshake; the certificate chain is still checked by the socket factory.
     */
    private void SetHostnameValidation(HttpURLConnection con){
        // Disable hostname verification if configured to do so.
        if (!validateHost){
            if (con instanceof HttpsURLConnection){
                HostnameVerifier UnsecureHostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };
                ((HttpsURLConnection) con).setHostnameVerifier(UnsecureHostnameVerifier);
            }
        }
    }

    /**
     * Only HTTPS connections get a factory, built from the resolver's key store; plain HTTP
     * connections are left unchanged. The context is fixed to TLSv1.2, and any failure is rethrown
     * as an OAuthBrowserException.
     */
    private void SetCustomizedSSLSocketFactory(HttpURLConnection con) {
        // Set the ssl if the specified url is HTTPS and get a sslFactory.

        if (con instanceof HttpsURLConnection){
            try {
                // Create a trust manager from TrustStoreResolver.
                KeyStore trustStore = this.trustStore.getKeyStore();
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The certificates in the resolver's store become the trust anchors for this
                // connection.
                trustManagerFactory.init(trustStore);
                // Use the trust manager to configure SSL.
                SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                sslcontext.init(null, trustManagerFactory.getTrustManagers(), null);
                // Get the customized SSLSocketFactory.
                SSLSocketFactory sslSocketFactory = sslcontext.getSocketFactory();
                ((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
            }catch(Exception e){
                throw new OAuthBrowserException("Cannot set Customized SSLSocketFactory:" + e.getMessage());
            }
        }
    }

    /**
     * 32 random bytes give a 43-character base64url string without padding: 256 bits at 6 bits per
     * character, rounded up.
     */
    private String generateCodeVerifier() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The challenge is the unpadded base64url form of the SHA-256 digest of the verifier, 43
     * characters for its 32 bytes. getBytes uses the default charset, which does not matter
     * because the verifier is ASCII.
     */
    private String generateCodeChallenge() {
        try {
            byte[] bytes = codeVerifier.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);

            byte[] MessageDigestByte = messageDigest.digest();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigestByte);
        } catch (NoSuchAlgorithmException e) {
            throw new OAuthBrowserException("Unable to authenticate without client secret using PKCE: " + e.getMessage());
        }
    }

    private String getValueOrEmpty(String variable) {
        return variable != null ? variable : "";
    }

    /** A query or form value, URL-encoded. */
    private static String encode(String value) {
        // Spaces become "+", so the scope "openid profile" is sent as "openid+profile".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * These exception types are private inner classes, so callers outside this class can catch
     * them only as RuntimeException.
     */
    private class JsonConfigurationException extends RuntimeException {
        private JsonConfigurationException(String message) {
            super(message);
        }
    }

    private class UnsupportedEnvironmentException extends RuntimeException {
        private UnsupportedEnvironmentException(String message) {
            super(message);
        }
    }

    private class OAuthURLFormattingException extends RuntimeException {
        private OAuthURLFormattingException(String message) {
            super(message);
        }
    }

    private class ServerStartException extends RuntimeException {
        private ServerStartException(String message) {
            super(message);
        }
    }

    private class ServerStopException extends RuntimeException {
        private ServerStopException(String message) {
            super(message);
        }
    }

    private class OAuthBrowserException extends RuntimeException {
        private OAuthBrowserException(String message) {
            super(message);
        }
    }

    private class OAuthBrowserMissingFieldException extends RuntimeException {
        private OAuthBrowserMissingFieldException(String message) {
            super(message);
        }
    }
}
