/*
 * Runs one client session over a message-based wire protocol. It opens a VStream, may redirect
 * through load balancing, may upgrade to TLS, sends startup parameters, answers authentication
 * challenges, and reads startup messages until the first ReadyForQuery. After startup, sendMessage
 * only buffers requests, and readMessage flushes them before it returns the next ResponseMessage,
 * taken from an in-memory queue first and otherwise decoded from the wire by its type byte. Error,
 * ParameterStatus, Notice and Redirect messages update the shared VConnection as they are decoded,
 * and ParameterStatus and Notice are consumed without being returned. Closed-connection checks
 * apply only after enableOpenChecking has been called.
 */
package com.nortebex.io;

import com.nortebex.core.AddressList;
import com.nortebex.core.OAuthConnection;
import com.nortebex.core.VConnection;
import com.nortebex.core.VConnectionPropertyValue;
import com.nortebex.core.VDriver;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.WarningCode;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.InvalidAuthorizationException;
import com.nortebex.support.exceptions.NonTransientConnectionException;
import com.nortebex.support.exceptions.RecoverableException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.ProtocolUtils;
import com.nortebex.util.ServerErrorData;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Scanner;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/*
 * ProtocolStream sends and receives Vertica protocol messages over a single VStream.
 */
public class ProtocolStream  {

   // Authentication modes; used by receiveOneResponseMessage
    private static final int AUTH_REQ_OK                = 0;
    /**
     * Each of these codes is compared with the integer that follows an 'R' frame's type byte and
     * length, and it selects which authentication message class is built.
     */
    private static final int AUTH_REQ_KRB4              = 1;
    private static final int AUTH_REQ_KRB5              = 2;
    private static final int AUTH_REQ_PASSWORD          = 3;
    private static final int AUTH_REQ_CRYPT             = 4;
    private static final int AUTH_REQ_MD5               = 5;
    private static final int AUTH_REQ_SCM               = 6;
    private static final int AUTH_REQ_GSS               = 7;
    private static final int AUTH_REQ_GSS_CONT          = 8;
    private static final int AUTH_REQ_CHANGE_PASSWORD   = 9;
    private static final int AUTH_REQ_PASSWORD_CHANGED  = 10;
    private static final int AUTH_REQ_PASSWORD_GRACE    = 11;
    private static final int AUTH_REQ_OAUTH             = 12;
    private static final int AUTH_REQ_REDIRECT          = 13;

    /**
     * In receiveOneResponseMessage, AUTH_REQ_HASH_MD5 is handled like AUTH_REQ_MD5 and builds an
     * MD5 hash message, while AUTH_REQ_HASH and AUTH_REQ_HASH_SHA512 build the non-MD5 form of the
     * same message.
     */
    private static final int AUTH_REQ_HASH              = 0x10000;
    private static final int AUTH_REQ_HASH_MD5          = 0x10005;
    private static final int AUTH_REQ_HASH_SHA512       = 0x10200; 

    /**
     * Shared with the rest of the driver: settings are read from it, and load balancing, redirects
     * and ParameterStatus messages write new host, port, auth method and session settings back
     * into it.
     */
    private VConnection m_connection;
    /**
     * Replaced by loadBalance and handleRedirect, and briefly null while they swap in a new
     * stream, so it must not be cached across those calls.
     */
    private VStream m_vStream;
    private DSILogger m_log;
    /**
     * Messages waiting here are returned by readMessage before anything is read from the wire.
     * putBack inserts at the front, while add and expediteWriteFileMessage append at the back.
     */
    private LinkedList<ResponseMessage> m_incomingQueue;

    /**
     * Starts true and becomes false only once the constructor has created the stream. close sets
     * it back to true, which makes later close calls return at once.
     */
    private boolean m_isClosed;
    /**
     * Set by each send and cleared by a flush, so the next readMessage flushes buffered requests
     * before it waits for a reply.
     */
    private boolean m_hasOutgoingMessage;
    /**
     * Stays false during startup, so ensureOpen does not consult the connection's closed state
     * until enableOpenChecking turns this on.
     */
    private boolean m_initComplete;

    /**
     * State members read from the server
     */
    private int m_cancelKey;
    /**
     * Together with m_cancelKey, filled from the KeyData message during startup and sent by
     * cancelCurrentStatement; both stay 0 if no KeyData message arrived.
     */
    private int m_serverProcId;
    //a copy of the password for this stream
    private String m_password;

    //Warning listener set on this ProtocolStream; when null the connection's listener is used.
    private IWarningListener m_currentWarningListener;

    /**
     * The message most recently returned by readMessage. If it is a DataRow, its row is finished
     * before the next message is read from the wire.
     */
    private ResponseMessage m_curResponse = null;

    /**
     * Opens the stream straight away; the session is not usable until initSession has been called.
     */
    public ProtocolStream(VConnection con) throws ErrorException {
        m_connection = con;
        m_log = con.getConnectionLog();
        m_incomingQueue = new LinkedList<ResponseMessage>();
        // The stream is marked closed before it is created, so if creation fails the object still
        // reports that it is closed.
        m_isClosed = true;

        try {
            m_vStream = new VStream(m_connection);
            m_isClosed = false;

        } catch (IOException ex) {
            LogUtilities.logError(ex, m_log);
            // A connect failure is reported as non-transient and carries the server, the port as
            // text and the I/O message; the original IOException is attached as the cause.
            throw new NonTransientConnectionException(
                    DiagState.DIAG_CLIENT_CANT_CONNECT,
                    101,
                    VMessageKey.ERROR_CONNECTION_FAILED.toString(),
                    new String[] {con.getServer(), con.getPort() + "", ex.getLocalizedMessage()},
                    ex
            );
        }
    }

    /**
     * First thing we have to do is set up the session for authentication.  We gather up
     * all the variables and send them over.
     * <p>Once we've sent the startup parameters, we get a response, usually the
     * authentication scheme but perhaps even an authentication error.
     */
    public void initSession(String password) throws BadAuthException, InvalidAuthorizationException, ErrorException, IOException {
        // The password is kept for the hash, plain-password and JAAS callback replies that
        // authenticate may send later.
        m_password = password;
        // Load balancing runs first because it can replace m_vStream with a stream to another
        // host, and TLS and the startup message must go over that final stream.
        if (m_connection.getConnectionLoadBalance())
            loadBalance();

        // TLS is negotiated only when the mode requests encryption; whether a refusal from the
        // server is fatal is decided inside enableTLS.
        if (m_connection.getTLSMode().requestsEncryption()) {
            enableTLS(m_vStream);
        }
        // Buffers are set up after any TLS switch, on the stream that carries the startup message.
        m_vStream.setupSocketBuffers();

        // Now get connection parameters to pass along to server
        sendMessage(new StartupRequestMessage(startupRequestParams()),m_vStream);

        // authenticate returns only after AuthOk, and then readStartupMessages consumes the
        // KeyData and status traffic up to ReadyForQuery; reversing the two would mis-read the
        // auth replies.
        authenticate();
        readStartupMessages();
    }

    /**
     * Loose wrapping of VStream.setNetworkTimeout function.
     * @param timeout maximum time to wait for the next response message
     */
    public void setNetworkTimeout(int timeout) throws java.io.IOException {
        // Bounds how long a read on the wire may block before it fails with an IOException.
        m_vStream.setNetworkTimeout(timeout);
    }

    /**
     * Enables a TLS channel for this connection if necessary
     *
     * @throws BadAuthException when unable to create the TLS connection.
     * @throws ErrorException 
     */
    public void enableTLS(VStream vStream) throws BadAuthException, ErrorException {
        // The request is flushed at once because the server answers with a single byte that must
        // be read before anything else is sent.
        try {
            sendMessage(new SSLRequestMessage());
            m_vStream.flush();

            // The reply byte 'S' switches the given stream to TLS. 'N' is fatal only if the mode
            // requires encryption; for example, a mode that requests it but does not require it
            // logs a warning and stays in plain text.
            switch (vStream.ReceiveChar()) {
                case 'S':
                    vStream.switchToTLS();
                    break;
                case 'N':
                    if (m_connection.getTLSMode().requiresEncryption()) {
                        LogUtilities.logError("Unable to create an SSL-enabled socket due to SSL disabled on the server", m_log);
                        throw new BadAuthException(101,
                                VMessageKey.ERROR_SSL_STARTUP_FAILED.toString(),
                                "");
                    } else {
                        LogUtilities.logWarning("TLS is not configured on the server. Proceeding with an unencrypted channel.", m_log);
                    }
                    break;
                // Any byte other than 'S' or 'N' means the negotiation is not understood, so the
                // connection attempt fails whatever the TLS mode.
                default:
                    LogUtilities.logError("Error occurred during creation of SSL-enabled socket", m_log);
                    throw new BadAuthException(101,
                            VMessageKey.ERROR_SSL_STARTUP_FAILED.toString(),
                            "");
            }

        }
        catch (IOException e) {
            // The conversion helper returns the exception rather than throwing it, so every caller
            // writes throw in front of the call.
            throw logAndConvertToNetworkException(e);
        }
    }

    /**
     * Requests server-side load balancing and, if the server answers with a new host/port,
     * reconnects the stream there.
     *
     * @throws IOException
     * @throws ErrorException 
     */
    private void loadBalance() throws IOException, ErrorException {
        // Send the request, get the response.
        new LoadBalanceRequestMessage().send(m_vStream);
        // The request must reach the server before the blocking read of its one-byte answer.
        m_vStream.flush();

        // 'Y' means a new address follows. Any other byte is consumed and the current stream is
        // kept, with startup going on as if load balancing were off.
        if (m_vStream.ReceiveChar() == 'Y') {
            // The size counts its own 4 bytes, so the body passed to buildMessage is size minus 4;
            // for example, a size of 20 leaves 16 bytes for host and port.
            int size = m_vStream.ReceiveIntegerR(4);
            LoadBalanceResponseMessage resp = new LoadBalanceResponseMessage(m_vStream);
            resp.buildMessage(size - 4);

            LogUtilities.logInfo("Load balancing to " + resp.getHost() + ":" + resp.getPort() + ".", m_connection.getConnectionLog());
            try {
                // A failure closing the old stream is only logged, because the session continues
                // on the new host anyway.
                m_vStream.close();
                m_vStream = null;
            } catch (IOException ex) {
                LogUtilities.logWarning("Error closing connection to " + m_connection.getHost() + ":" +
                        m_connection.getPort() + " during load balance operation: " +
                        ex.getLocalizedMessage(), m_connection.getConnectionLog());
            }
            // Host and port are written to the connection before the new VStream is created, since
            // that stream is built from the connection's settings.
            m_connection.setHost(resp.getHost());
            m_connection.setPort(resp.getPort());
            // add the host advised by the load balancer to the address list
            m_connection.getAddressList().add(m_connection.getHost(), null, m_connection.getPort());
            // If this fails, the IOException goes to the caller of initSession and m_vStream stays
            // null.
            m_vStream = new VStream(m_connection);

        }
    }

	/**
	 * Explicit auth method property wins. Otherwise a non-empty OAuth access or refresh token
	 * gives "OAuth", non-default Kerberos settings give "Kerberos", and a non-empty password gives
	 * "User"; for example, no method, no tokens, default Kerberos and password "x" give "User",
	 * and with no password the result is "".
	 */
	private String getAuthCategory() {
		String authMethod = m_connection.getAuthMethod();
		if (authMethod != null && !authMethod.isEmpty()) {
			return getAuthCategoryFromAuthMethodProperty(authMethod);
        } else if (!m_connection.getOAuthAccessToken().isEmpty() || !m_connection.getOAuthRefreshToken().isEmpty()) {
            return "OAuth";
        } else if (!m_connection.getKerberosUsesDefaultValues()) {
            return "Kerberos";
        } else if (!m_connection.getPassword().isEmpty()) {
            return("User");
        } else {
            return "";
        }
	}

	private String getAuthCategoryFromAuthMethodProperty(String authMethod) {
		String res;

		// Lower-casing makes the match case-insensitive, so "Kerberos" and "KERBEROS" both match.
		// "browser" and "oauth" both map to "OAuth", and any unknown value throws an unchecked
		// IllegalArgumentException out of startup.
		switch (authMethod.toLowerCase()) {
			case "kerberos":
			    res = "Kerberos";
			    break;
			case "password":
				res = "User";
				break;
			case "oauth":
				res = "OAuth";
				break;
			case "browser":
				res = "OAuth";
				break;
			case "sessionresume":
				res = "SessionResume";
				break;
			default:
				throw new IllegalArgumentException("Invalid authentication method: " + authMethod +
					". Valid options are: browser, oauth, kerberos, password.");
		}
		return res;
	}

	/**
	 * Runs the command and reads only its standard output, splitting on whitespace and joining the
	 * tokens with no separator; for example, output "my host\n" becomes "myhost", and no output
	 * gives "".
	 */
	public static String execCmd(String cmd) throws java.io.IOException {
		String res = "";
		try (Scanner s = new Scanner(Runtime.getRuntime().exec(cmd).getInputStream())) {
			while (s.hasNext()) {
				res += s.next();
			}
		}
		return res;
	}

    private String getClientOSHostname(){
        String res = "";
        // The environment variable is chosen by os.name: COMPUTERNAME on Windows, HOSTNAME
        // elsewhere.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            res = System.getenv("COMPUTERNAME");
        } else { // assume Unix
            res = System.getenv("HOSTNAME");
        }
        // An unset or empty variable falls back to running the hostname command, and a failure to
        // start it gives "".
        if (res == null || "".equals(res)) {
            try {
				res = execCmd("hostname");
            } catch (java.io.IOException hostnameEx) {
                res = "";
            }
        }
        // The last fallback is the local host name from InetAddress, and any exception there also
        // gives "".
        if (res == null || "".equals(res)) {
          try {
            res = InetAddress.getLocalHost().getHostName();
          } catch (Exception localHostEx) {
              res = "";
          }
        }
        // Guarantees a non-null result, since it is sent as a startup parameter value.
        if (res == null) {
            res = "";
        }
        return res;
    }

    // builds this per-session Json-String for the PROTOCOL_FEATURES parameter sent to the backend
    private String buildProtocolFeaturesProperty(){
        // Builds JSON by hand; for example, complex types on and session transfer off give
        // {"request_complex_types":true, "session_transfer_support":false}.
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("{");
        strBldr.append("\"request_complex_types\":"+(m_connection.getRequestComplexTypes()?"true":"false")+", ");
        strBldr.append("\"session_transfer_support\":"+(m_connection.getSessionTransferSupport()?"true":"false"));
        strBldr.append("}");
        return strBldr.toString();
    }

    // returns one-liner descriptive raw string with Operating System, Version and Architecture
    private String getOSInfo(){
        // The three properties are joined with single spaces.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    // returns the name of the user currently logged into the OS
    private String getOSUsername(){
        return System.getProperty("user.name");
    }

    // returns oauth access token if backward compatibility mode is enabled, otherwise an empty string
    private String getOAuthAccessToken() {
        String accessToken;
        // The token goes into the startup parameters only in backward-compatibility mode;
        // otherwise an empty string is sent, and the token is sent later as the password when the
        // server asks for OAuth.
        if (m_connection.getOAuthBackwardCompatibility() == true) {
            accessToken = m_connection.getOAuthAccessToken();
        } else {
            accessToken = "";
        }
        return accessToken;
    }

    private String[][] startupRequestParams() {
        // Each row is a name and value pair for StartupRequestMessage. Every value is worked out
        // on each call, so building it may run the hostname lookup and parse the JVM name for a
        // process id.
        return new String[][]{
            {"auth_category", getAuthCategory()},
            {"binary_data_protocol", m_connection.getBinaryTransfer() ? "1" : "0" },
            {"client_encoding", "UNICODE" },
			{"client_label", m_connection.getSessionLabel()},
            {"client_os", getOSInfo() },
            {"client_os_hostname", getClientOSHostname() },
            {"client_os_user_name", getOSUsername() },
			{"client_pid", getProcessId().toString()},
			{"client_type", "JDBC Driver" },
            {"client_version", VDriver.DRIVER_VERSION },
            {"database", m_connection.getDatabaseName() },
            {"Datestyle", "ISO" },
            {"mars", m_connection.getMarsEnabled() ? "on" : "off"},
			{"oauth_access_token", getOAuthAccessToken()},
            {"protocol_features", buildProtocolFeaturesProperty() },
            {"protocol_version", ProtocolUtils.CURRENT_PROTOCOL_VERSION.stringValue() },
            {"user", m_connection.getUser() },
            {"workload", m_connection.getWorkload()}
        };
    }

    /**
     * Reads authentication requests from the server and answers them until
     * authentication succeeds or fails.
     *
     * @throws ErrorException 
     * @throws OAuthConnection.OAuthMissingParameterException 
     */
    private void authenticate() throws ErrorException, OAuthConnection.OAuthMissingParameterException  {
    	// Answers one challenge per message until AuthOk sets the flag; every failure path leaves
    	// the loop by throwing.
    	boolean authCompleted = false;
        ResponseMessage resp;

    	while (!authCompleted) {
			resp = readMessage();

            switch (resp.getType()) {
                // Crypt and SCM challenges are built by receiveOneResponseMessage but have no
                // reply here, so they end the connection attempt.
                case AuthCrypt:
                case AuthSCM:
                    String reqType = resp.getType().toString();
                    LogUtilities.logError("Server has requested an unsupported authentication mechanism: " +
                    		reqType, m_log);
                    throw new NonTransientConnectionException(101,
                            VMessageKey.ERROR_AUTH_FAILED_BAD_ALGO.toString(),
                            new String[] {reqType});
                case AuthK5:
                    reqType = resp.getType().toString();
                    LogUtilities.logError("Server has requested non-GSSAPI kerberos authentication; : " +
                            reqType, m_log);
                    throw new NonTransientConnectionException(101,
                            VMessageKey.ERROR_AUTH_FAILED_KRB5.toString());
                case AuthHash:
                    // The server's hash message says whether MD5 is used and carries the salts
                    // that go into the reply.
                    boolean useMD5 = ((AuthHashResponseMessage)resp).useMD5();
                    byte[] salt = ((AuthHashResponseMessage)resp).getSalt();
                    byte[] userSalt = ((AuthHashResponseMessage)resp).getUserSalt();
                    LogUtilities.logInfo("Server has requested Hash authentication.", m_log);

                    // For MD5 the user name goes into the hash; otherwise the user salt from the
                    // server takes its place, and the session salt is used in both forms.
                    if (useMD5) {
                        sendMessage(new PasswordRequestMessage(m_connection.getUser(), m_password, salt));
                    } else {
                        sendMessage(new PasswordRequestMessage(userSalt, m_password, salt));
                    }
                    break;
                case AuthPassword:
                    LogUtilities.logInfo("Server has requested password authentication.", m_log);
                    // Send the (unencrypted) password
                    sendMessage(new PasswordRequestMessage(m_password));
                    break;
                case AuthOAuth:
                    LogUtilities.logInfo("Server has requested OAuth authentication.", m_log);
                    // Initialize OAuth access, then send the access token as the password.
                    m_connection.initializeOAuthAccess();
                    sendMessage(new PasswordRequestMessage(m_connection.getOAuthAccessToken()));
                    break;
                case AuthPasswordExpired:
                	LogUtilities.logError("The password for " + m_connection.getUser() + " has expired.", m_log);
                    // The stream is closed before throwing, so the caller gets the exception and
                    // an already closed ProtocolStream.
                    close();
                	throw new BadAuthException(101,
                			VMessageKey.ERROR_AUTH_FAILED_PW_EXPIRED.toString(), "");
                case AuthGSS:
                    LogUtilities.logInfo("Server has requested GSS authentication.", m_log);
                    // doGSSAuthentication runs the whole token exchange itself, reading each
                    // AuthGSSContinue directly, and then control returns here to wait for AuthOk.
                    doGSSAuthentication();
                    break;
                case AuthGSSContinue:
                    LogUtilities.logError("Server has requested GSS continuation before GSS initialization.", m_log);
                    throw VDriver.s_vExceptionBuilder.createGeneralException(
                    		VMessageKey.PROTOCOL_ERROR_UNEXPECTED_TYPE.toString(),
                            resp.getType().toString());
                case AuthPasswordGrace:
                    // A grace-period notice does not end authentication: the warning is logged and
                    // posted, and the loop goes on to read the next challenge or AuthOk.
                    String warning = m_connection.getMessageSource().loadMessage(
                            m_connection.getLocale(), 101, VMessageKey.WARNING_PW_EXPIRING.toString(),
                            new Object[]{m_connection.getUser(), false});
                    LogUtilities.logWarning(warning, m_log);
                    Warning warn = new Warning(WarningCode.GENERAL_WARNING, warning);
                    // Goes to the connection's listener even if a per-stream listener has been set
                    // with setWarningListener.
                    m_connection.getWarningListener().postWarning(warn);
                    break;
                case AuthSessionTransfer:
                    LogUtilities.logInfo("Server has requested session transfer auth.", m_log);
                    // Answers with the session info that setSessionTransferConnectionParameters
                    // stored from a Redirect, instead of a password.
                    sendMessage(new PasswordRequestMessage(m_connection.getSessionTransferInfo(), PasswordRequestMessage.PasswordType.SESSION_TRANSFER));
                    break;
                case AuthOk:
                    LogUtilities.logInfo("User " + m_connection.getUser() + " successfully authenticated.", m_log);
                    // The only normal way out of the loop.
                    authCompleted = true;
                    break;
                case Error:
                    // A server error during authentication is rethrown as the exception built from
                    // its error data.
                    throw ((ErrorResponseMessage)resp).getErrorData().buildException();
                // Any other type, such as a password-changed notice, is ignored and the loop reads
                // the next message.
                default: 
            }

    	}
    }


    /**
     * Logs in through JAAS, runs the GSS token exchange as the logged-in Subject, and logs out
     * again. JAAS config and login failures, and failures from the exchange, become
     * InvalidAuthorizationException, while driver ErrorExceptions pass through unchanged.
     */
    private void doGSSAuthentication() throws ErrorException {
        try {
            CallbackHandler callbackHandler = makeJAASLoginHandler();
            // The JAAS config name selects the login entry, and the handler answers its prompts
            // with the connection user and the stored password.
            LoginContext loginContext = new LoginContext(m_connection.getJAASConfigName(), callbackHandler);

            loginContext.login();
            try {
                // This calls makeGSSAuthentication().run() with the authenticated subject as the principal.
                Subject.doAs(loginContext.getSubject(), makeGSSAuthentication());
            } catch (PrivilegedActionException ex) {
                // doAs wraps checked exceptions from the action, so they are unwrapped here and a
                // driver ErrorException, such as a server error read during the exchange, is
                // rethrown as it was.
                Exception ex2 = ex.getException();
                if (ex2 instanceof ErrorException) {
                    throw (ErrorException)ex2;
                }
                LogUtilities.logError(ex2, m_log);
                throw new InvalidAuthorizationException(DiagState.DIAG_INVALID_AUTH_SPEC, 101,
                        VMessageKey.ERROR_AUTH_FAILED_GSS.toString(),
                        new String[]{ex2.getLocalizedMessage()},
                        ex2);
            } finally {
                // Logout runs in finally, so it happens whether the exchange succeeded or failed.
                loginContext.logout();
            }
        } catch (SecurityException ex) {
            // Couldn't read the JAAS config and use that to login
            LogUtilities.logError(ex, m_log);
            throw new InvalidAuthorizationException(DiagState.DIAG_INVALID_AUTH_SPEC, 101,
                    VMessageKey.ERROR_AUTH_FAILED_TO_READ_JAAS_CONFIG.toString(),
                    new String[]{m_connection.getJAASConfigName(), ex.getLocalizedMessage()},
                    ex);
        } catch (LoginException ex) {
            // The JAAS login failed
            LogUtilities.logError(ex, m_log);
            throw new InvalidAuthorizationException(DiagState.DIAG_INVALID_AUTH_SPEC, 101,
                    VMessageKey.ERROR_AUTH_FAILED_JAAS.toString(),
                    new String[]{m_connection.getJAASConfigName(), ex.getLocalizedMessage()},
                    ex);
        }
    }

    /**
     * The handler answers name prompts with the connection user and password prompts with the
     * stored password, and it sends informational text to the log at the level set by its message
     * type.
     */
    private CallbackHandler makeJAASLoginHandler() {
        return new CallbackHandler() {
            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                // For all callbacks, do whatever is needed.
                for (Callback callback : callbacks) {
                    // The type checks are separate ifs, so the flag records whether any of them
                    // matched; a callback matching none of them makes the handler throw.
                    boolean callbackHandled = false;
                    if (callback instanceof NameCallback) {
                        callbackHandled = true;
                        LogUtilities.logInfo("Providing username for JAAS NameCallback", m_log);
                        NameCallback ncb = (NameCallback)callback;
                        LogUtilities.logDebug("NameCallback Prompt: " + ncb.getPrompt(), m_log);
                        ncb.setName(m_connection.getUser());
                    }

                    if (callback instanceof PasswordCallback) {
                        callbackHandled = true;
                        LogUtilities.logInfo("Providing password for JAAS PasswordCallback", m_log);
                        PasswordCallback pcb = (PasswordCallback)callback;
                        LogUtilities.logDebug("PasswordCallback Prompt: " + pcb.getPrompt(), m_log);
                        // A new char array is made from m_password on each call, so m_password
                        // must already be set by initSession.
                        pcb.setPassword(m_password.toCharArray());
                    }

                    if (callback instanceof TextOutputCallback) {
                        callbackHandled = true;
                        TextOutputCallback ocb = (TextOutputCallback)callback;
                        // The message type only chooses the log level; no text callback makes the
                        // login fail.
                        switch (ocb.getMessageType()) {
                            case TextOutputCallback.ERROR:
                                LogUtilities.logError("JAAS TextOutputCallback Error message: " + ocb.getMessage(), m_log);
                                break;
                            case TextOutputCallback.WARNING:
                                LogUtilities.logWarning("JAAS TextOutputCallback Warning message: " + ocb.getMessage(), m_log);
                                break;
                            default:
                                LogUtilities.logInfo("JAAS TextOutputCallback message: " + ocb.getMessage(), m_log);
                                break;
                        }
                    }

                    // Throwing here aborts the login for callback types this handler does not
                    // know, such as a choice or confirmation prompt.
                    if (!callbackHandled) {
                        LogUtilities.logError("Unsupported Callback: " + callback, m_log);
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };
    }

    /**
     * Builds the action that doAs runs. It creates initiate-only client credentials and a context
     * for the Kerberos service principal, then trades tokens with the server until the context is
     * established, and disposes both GSS objects at the end.
     */
    private PrivilegedExceptionAction<Object> makeGSSAuthentication() {
        return new PrivilegedExceptionAction<Object>() {
            @Override
            public Object run() throws GSSException, ErrorException {
                GSSManager gssManager = GSSManager.getInstance();
                // The same mechanism object is passed to both createCredential and createContext,
                // so the credential and the context agree.
                Oid krb5Mechanism = new Oid("1.2.840.113554.1.2.2");
                GSSName clientGSSName;
                GSSName serverGSSName;
                GSSCredential clientGSSCredential = null;
                GSSContext gssContext = null;
                try {
                    // A null client name asks GSS for the default credentials, which are found
                    // through the Subject that doAs runs this action under.
                    clientGSSName = null;
                    serverGSSName = gssManager.createName(
                            m_connection.getKerberosServiceName() + "@" + m_connection.getKerberosHostName().toLowerCase(),
                            GSSName.NT_HOSTBASED_SERVICE);
                    clientGSSCredential = gssManager.createCredential(clientGSSName, GSSCredential.DEFAULT_LIFETIME, krb5Mechanism, GSSCredential.INITIATE_ONLY);
                    gssContext = gssManager.createContext(serverGSSName, krb5Mechanism, clientGSSCredential, GSSContext.DEFAULT_LIFETIME);
                    // Request mutual authentication in order to authenticate the server
                    gssContext.requestMutualAuth(true);
                    // Set to true to request delegation of TGT
                    gssContext.requestCredDeleg(true);
                    // There's no context yet, so pass an empty token to bootstrap the process
                    byte[] token = new byte[0];
                    // Each round feeds the server's last token into initSecContext and sends
                    // whatever token it produces, and the loop ends when GSS reports the context
                    // established.
                    while (!gssContext.isEstablished()) {
                        token = gssContext.initSecContext(token, 0, token.length);
                        // A null token means nothing needs to be sent this round, so no reply is
                        // read and the loop checks isEstablished again.
                        if (token != null) {
                            sendMessage(new PasswordRequestMessage(token, PasswordRequestMessage.PasswordType.GSS));
                            // Any reply other than AuthGSSContinue makes readExpectedMessage
                            // throw, and a server error arrives here as its own exception.
                            AuthGSSContinueResponseMessage readMsg = (AuthGSSContinueResponseMessage)readExpectedMessage(MessageType.AuthGSSContinue);
                            token = readMsg.getGSSData();
                        }
                    }
                    // Delegation was requested, but success does not depend on it; a missing
                    // delegated credential is only logged.
                    if (!gssContext.getCredDelegState()){
                        LogUtilities.logInfo("Kerberos authentication succeeded but the client's TGT wasn't forwardable. Delegated access to downstream systems will fail if kerberos is required.", m_log);
                    }
                } finally {
                    // Credentials and context are disposed in finally, so a failed exchange
                    // releases them too.
                    if (clientGSSCredential != null) {
                        clientGSSCredential.dispose();
                    }
                    if (gssContext != null) {
                        gssContext.dispose();
                    }
                }
                return null;
            }
        };
    }

    /**
     * Reads what follows AuthOk. KeyData stores the cancel key, ReadyForQuery records the
     * transaction state and ends startup, Redirect ends it because the new node has already been
     * set up, and an Error or any other type throws.
     */
    private void readStartupMessages() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        ResponseMessage resp;

        do {
            resp = readMessage();

            switch (resp.getType()) {
                case KeyData:
                    KeyDataResponseMessage kmsg = (KeyDataResponseMessage) resp;
                    // These two values are what cancelCurrentStatement later sends to the server
                    // on a separate connection.
                    m_cancelKey = kmsg.getKey();
                    m_serverProcId = kmsg.getServerProcessId();
                    break;
                case ReadyForQuery:
                    // save the current transaction state
                    char serverTxnState = ((ReadyForQueryResponseMessage) resp).getTxnState();
                    // The transaction state byte from the first ReadyForQuery becomes the
                    // connection's starting state.
                    m_connection.setServerTxnState(serverTxnState, false, false);
                    // Startup is over at the first ReadyForQuery; KeyData ahead of it supplies the
                    // cancel key, and any other type but Redirect makes it fail.
                    return;
                case Redirect:
                    // handleRedirect has already run the startup on the destination node.
                    return;
                case Error:
                    // A startup error, such as a missing database, is thrown as the server's own
                    // exception.
                    throw ((ErrorResponseMessage)resp).getErrorData().buildException();
                default:
                    // The type is checked for null so that the error text still names something.
                    MessageType type =  resp.getType();
                    throw VDriver.s_vExceptionBuilder.createGeneralException(
                            VMessageKey.PROTOCOL_ERROR_UNEXPECTED_TYPE.toString(),
                            type == null? "null" : type.toString()
                    );
            }
        } while (true);
    }



    // extracts the first run of digits from the JVM runtime name as the process id, or 0 if none
    private Integer getProcessId(){
        // Keeps only the first run of digits in the runtime name; for example, "4821@build-host"
        // gives 4821, and "host@12" gives 12.
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        StringBuffer digitsOnlyPid = new StringBuffer();
        int limit = jvmName.length();
        for (int ii = 0; ii < limit; ii++) {
            // Stops at the first non-digit after the run has started, so "a1b2" gives 1, not 12.
            if (Character.isDigit(jvmName.charAt(ii))) {
                digitsOnlyPid.append(jvmName.charAt(ii));
            }
            else if (digitsOnlyPid.length() > 0) {
                break;
            }
        }
        try {
            // An empty run, or a run too long for an int such as "99999999999", throws
            // NumberFormatException and gives 0.
            return Integer.parseInt(digitsOnlyPid.toString());
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Asks the server to cancel the running statement by sending the process id and cancel key
     * from startup over a new, separate connection, because this stream may be busy with the
     * query's results.
     */
    public void cancelCurrentStatement()
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // The new stream never runs initSession, so the cancel request is the first and only
        // message it sends; if opening it fails, the constructor's connection exception reaches
        // the caller.
        ProtocolStream stream = new ProtocolStream(m_connection);

        stream.sendMessage(new CancelRequestMessage(m_serverProcId, m_cancelKey));
        stream.flush();
        // The cancel connection is closed at once, and no reply is read from it.
        stream.close();
    }

    private int peekNextMessageType() throws IOException {
        // Looks at the next type byte without consuming it, so the normal decoder can still read
        // it if it is not the one wanted.
        return m_vStream.peekNextChar();
    }

    /**
     * try to parse WriteFile message. If the first byte of m_stream is not 'O', return null.
     * Otherwise, read the return value and return the result.
     *
     * @return null if read message is not WriteFile message. Otherwise, the WriteFile message.
     * @throws java.io.IOException
     */
    private WriteFileResponseMessage receiveWriteFileResponseMessage() throws IOException, ClientErrorException
    {
        // Only a peek, so when the type is not 'O' nothing is consumed and the stream stays
        // aligned on the message boundary.
        int responseType = peekNextMessageType();

        if (responseType != 'O')
            return null;

        // char 'O'
        m_vStream.ReceiveChar();

        // The length counts its own 4 bytes, so the body is respLength minus 4; for example, 100
        // gives a 96-byte body.
        int respLength = m_vStream.ReceiveIntegerR(4);

        // parse file contents
        WriteFileResponseMessage resp = new WriteFileResponseMessage(m_vStream, m_connection.getConnectionLog());
        // m_length is set after building and keeps the full wire length, the same as
        // receiveOneResponseMessage does.
        resp.buildMessage(respLength - 4);
        resp.m_length = respLength;

        return resp;
    }

    /**
     * Writes the message into the stream's buffer without flushing it. The flag makes the next
     * readMessage flush, so a reply is never awaited for a request the server has not received.
     */
    public void sendMessage(RequestMessage msg) throws ErrorException
    {
        ensureOpen();
        try {
            // Bulk copy payloads are left out of the debug log, and debug info is built only when
            // the log is enabled.
            if (m_log.isEnabled() && !msg.getType().equals(MessageType.ClientCopyData))
                LogUtilities.logDebug("FE => " + Arrays.toString(msg.getDebugInfo()), m_log);
            msg.send(m_vStream);
            m_hasOutgoingMessage = true;
        }
        catch (IOException ex) {
            throw logAndConvertToNetworkException(ex);
        }
    }

    /**
     * Same as the other sendMessage but writes to the given stream; initSession uses it to send
     * the startup message. The flag is still set, and readMessage flushes m_vStream.
     */
    public void sendMessage(RequestMessage msg, VStream vstream) throws ErrorException
    {
        ensureOpen();
        try {
            if (m_log.isEnabled() && !msg.getType().equals(MessageType.ClientCopyData))
                LogUtilities.logDebug("FE => " + Arrays.toString(msg.getDebugInfo()), m_log);
            msg.send(vstream);
            m_hasOutgoingMessage = true;
        }
        catch (IOException ex) {
            throw logAndConvertToNetworkException(ex);
        }
    }

    public void putBack(ResponseMessage resp)
    {
        // The message goes to the front of the queue, so the very next readMessage returns it
        // again before anything else.
        m_incomingQueue.addFirst(resp);
    }

    /**
     * Put a message to queue for the later use.
     * @param resp
     */
    public void add(ResponseMessage resp)
    {
        // Appends behind any queued messages, unlike putBack.
        m_incomingQueue.add(resp);
    }

    /**
     * Returns whether there is a message in the queue for immediate consumption.
     * Client code should generally not use this method.
     */
    public boolean hasQueuedMessage()
    {
        // Only the queue is checked; unread bytes on the wire are not counted.
        return !m_incomingQueue.isEmpty();
    }
    /**
     * Optionally send a sync message, then read until we get a ready for query message.
     * @param syncId the id sent with the sync message; null is treated as an empty string.
     * @param waitForSync if true, send a new sync to the server. Otherwise, just clear all outstanding message(s).
     * @return the first ready for query message.
     * @throws ErrorException
     */
    public ResponseMessage resetProtocolState(String syncId, boolean waitForSync) throws ErrorException
    {
    	// Null is replaced by an empty string so SyncRequestMessage always gets a value.
    	if (syncId == null)
    		syncId = "";
    	
    	// Without a sync this only drains replies to requests already sent; with one, the server
    	// is asked for a fresh ReadyForQuery, which is flushed before draining starts.
    	if (waitForSync) {
            sendMessage(new SyncRequestMessage(syncId));
            flush();
        }
        // Whatever was in flight is discarded, and only the ReadyForQuery that ends the drain is
        // returned.
        return skipUntilReady();
    }

    /**
     * Read from socket until ready for query is seen.
     * This method is used for error recovery and also to cancel an ongoing query or command.
     */
    public ResponseMessage skipUntilReady()
            throws ErrorException
    {
        // Reads and drops every message, queued ones first, until a ReadyForQuery. Error messages
        // are dropped as well, although receiveOneResponseMessage has already stored their data on
        // the connection.
        ResponseMessage resp = null;
        MessageType respType;
        do {
            resp = readMessage();
            respType = resp.getType();
            // skip the file contents of any write file message
            if (respType.equals(MessageType.WriteFile)) {
                // The file contents of a WriteFile message are skipped rather than written, since
                // the reply is being discarded, and this keeps reading aligned on message
                // boundaries.
                try {
                    ((WriteFileResponseMessage)resp).skipFileContent();
                } catch (IOException e) {
                    throw logAndConvertToNetworkException(e);
                }
            }
        } while (!respType.equals(MessageType.ReadyForQuery));

        // Never null: the loop only ends on a ReadyForQuery.
        return resp;
    }

    /**
     * Returns the next message, taken from the queue if one is waiting, otherwise
     * read from the server opened for this stream.
     *
     * @return the next message
     * @throws ErrorException 
     */
    public ResponseMessage readMessage() throws ErrorException {
        // Before enableOpenChecking this passes even if the connection is marked closed, so
        // startup reads work.
        ensureOpen();
        try {
            // Buffered requests are flushed first; otherwise the read could wait for a reply to a
            // request that never left the buffer.
            if (m_hasOutgoingMessage) {
                m_vStream.flush();
                m_hasOutgoingMessage = false;
            }

            ResponseMessage msg = null;

            // check the queue for the next message
            synchronized(m_incomingQueue) {
                // Holds the queue's lock only for the poll; expediteWriteFileMessage appends under
                // the same lock.
                msg = m_incomingQueue.poll(); // poll returns null if the queue is empty.
            }

            if (msg != null) {
                // Queued messages skip the DataRow step below, because nothing new is read from
                // the wire.
                m_curResponse = msg;
            } else {
                // Before the next message header is read, the rest of the previous DataRow is
                // consumed by finishReadRow, so the wire stays aligned.
                if (m_curResponse != null && m_curResponse.getType() == MessageType.DataRow) {
                    ((DataRowResponseMessage)m_curResponse).finishReadRow();
                }

                // Blocks until one message that is not ParameterStatus or Notice has arrived and
                // been decoded.
                m_curResponse = receiveOneResponseMessage();
            }
            return m_curResponse;
        }
        catch (IOException ex) {
            throw logAndConvertToNetworkException(ex);
        }
    }

    /**
     * Reads one non-asynchronous message from the wire.
     * @return
     * @throws IOException
     * @throws ErrorException
     */
    private synchronized ResponseMessage receiveOneResponseMessage() throws ErrorException, IOException {
        // Decodes one frame per pass: a type byte, a 4-byte length that counts itself, then the
        // body. Session-level types are applied to the connection, ParameterStatus and Notice make
        // it loop to the next frame, and any other type is returned. Synchronized with
        // expediteWriteFileMessage so two threads never read the same stream at once.
        ResponseMessage resp;
        while (true) {
            int respType = m_vStream.ReceiveChar();
            int respLength = m_vStream.ReceiveIntegerR(4);

            switch (respType) {
            case 'R':
                // all authentication requests from server to clients start with 'R',
                // the specific authentication method is the first integer.
                int authReq = m_vStream.ReceiveIntegerR(4);
                // The auth subtype integer is already consumed, so the length left for the body is
                // 4 bytes less.
                respLength -= 4;
                switch(authReq) {
                    // A code that is not listed throws, so each auth message the server sends must
                    // be one of these codes.
                    case AUTH_REQ_OK :  resp = new AuthOkResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_KRB4 :
                    case AUTH_REQ_KRB5 :
                                                        resp = new AuthK5ResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_GSS :
                                                        resp = new AuthGSSResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_GSS_CONT :
                                                        resp = new AuthGSSContinueResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_PASSWORD_CHANGED :
                                                        resp = new AuthPasswordChangedResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_PASSWORD_GRACE :
                                                        resp = new AuthPasswordGraceResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_CHANGE_PASSWORD :
                                                        resp = new AuthPasswordExpiredResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_PASSWORD :
                                                        resp = new AuthPasswordResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_CRYPT:
                                                        resp = new AuthCryptResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_MD5 :
                    // Both MD5 codes build the hash message in MD5 mode, and the two codes below
                    // build it in the other mode.
                    case AUTH_REQ_HASH_MD5:
                                                        resp = new AuthHashResponseMessage(m_vStream, true);
                                                        break;
                    case AUTH_REQ_HASH:
                    case AUTH_REQ_HASH_SHA512:
                                                        resp = new AuthHashResponseMessage(m_vStream, false);
                                                        break;
                    case AUTH_REQ_SCM :
                                                        resp = new AuthSCMResponseMessage(m_vStream);
                                                        break;
                    case AUTH_REQ_OAUTH:
                                                        // The OAuth message is decoded by protocol version,
                                                        // which a protocol_version ParameterStatus read
                                                        // earlier in startup may already have set.
                                                        resp = new AuthOAuthResponseMessage(m_vStream, m_connection.getEffectiveProtocolVersion());
                                                        break;
                    case AUTH_REQ_REDIRECT:
                                                        resp = new AuthSessionTransferResponseMessage(m_vStream);
                                                        break;
                    default:
                                                        // The subtype is cast to char only to build the log
                                                        // and error text.
                                                        LogUtilities.logError("Unsupported auth message subtype: " + (char)authReq, m_log);
                                                        throw VDriver.s_vExceptionBuilder.createGeneralException(
                                                                VMessageKey.PROTOCOL_ERROR_UNKNOWN_TYPE.toString(),
                                                                (char)respType + ":" + (char)authReq
                                                        );
                }
                break;
            case 'A':
                resp = new NotificationResponseMessage(m_vStream);
                break;
            case 'c':
                resp = new CopyDoneResponseMessage(m_vStream);
                break;
            case 'C':
                resp = new CommandCompleteResponseMessage(m_vStream);
                break;
            case 'd':
                resp = new CopyDataResponseMessage(m_vStream);
                break;
            case 'D' :
                resp = new DataRowResponseMessage(m_vStream);
                break;
            case 'E':
                resp = new ErrorResponseMessage(m_connection, m_vStream, m_connection.getConnectionLog());
                break;
            case 'F':
                resp = new VerifyFilesResponseMessage(m_vStream);
                break;
            case 'H':
                resp = new LoadFileResponseMessage(m_vStream);
                break;
            case 'G':
                resp = new CopyInResponseMessage(m_vStream);
                break;
            case 'I' :
                resp = new EmptyQueryResponseMessage(m_vStream);
                break;
            case 'J' :
                resp = new EndOfBatchResponseMessage(m_vStream);
                break;
            case 'K':
                resp = new KeyDataResponseMessage(m_vStream);
                break;
            case '_': 
                resp = new MarsResponseMessage(m_vStream);
                break;
            case 'm':
                resp = new CommandDescriptionResponseMessage(m_vStream);
                break;
            case 'n':
                resp = new NoDataResponseMessage(m_vStream);
                break;
            case 'N':
                resp = new NoticeResponseMessage(m_connection, m_vStream, m_connection.getConnectionLog());
                break;
            case 'O':
                resp = new WriteFileResponseMessage(m_vStream, m_connection.getConnectionLog());
                break;
            case '1':
                resp = new ParseCompleteResponseMessage(m_vStream);
                break;
            case '2':
                resp = new BindCompleteResponseMessage(m_vStream);
                break;
            case '3':
                resp = new CloseCompleteResponseMessage(m_vStream);
                break;
            case 's':
                resp = new PortalSuspendedResponseMessage(m_vStream);
                break;
            case 't':
                resp = new ParameterDescriptionResponseMessage(m_vStream);
                break;
            case 'T':
                
                resp = new RowDescriptionResponseMessage(m_vStream);
                break;

            case 'r':
            	// Becomes a Redirect after decoding, and it is acted on further down before it is
            	// returned.
            	resp = new RedirectMessage(m_vStream);
            	break;
            case 'S':
                resp = new ParameterStatusResponseMessage(m_vStream);
                break;
            case 'Z':
                resp = new ReadyForQueryResponseMessage(m_vStream);
                break;
            default:
                LogUtilities.logError("Unexpected message type:" + (char)respType, m_log);
                throw VDriver.s_vExceptionBuilder.createGeneralException(
                        VMessageKey.PROTOCOL_ERROR_UNKNOWN_TYPE.toString(),
                        (char) respType + "");
            }

            // parse up the message first.
            resp.buildMessage(respLength - 4);
            // For an 'R' frame the body was shortened by 4, so 4 is added back; for example,
            // AuthOk with wire length 8 builds a 0-byte body and ends with m_length 8, the same as
            // the wire.
            resp.m_length = respLength;
            if (respType == 'R') {
                // For authentication messages, the length is one integer (4bytes) larger than what was in msg body
                resp.m_length += 4;
            }

            // DataRows are not logged.
            if (m_log.isEnabled() && respType != 'D')
                LogUtilities.logDebug("BE <= " + Arrays.toString(resp.getDebugInfo()), m_log);

            // Save off ServerErrorData and handle session-level messages when received from server
            switch (resp.getType()) {
                case Error:
                    // The connection keeps the latest server error data, even if the caller drops
                    // this message, as skipUntilReady does.
                    m_connection.setCurrentServerErrorData(((ErrorResponseMessage)resp).getErrorData());
                    break;

                case ParameterStatus:
                    // Session settings are applied as soon as they arrive, even in the middle of a
                    // result.
                    handleParameterStatus((ParameterStatusResponseMessage)resp);
                    break;

                case Notice:
                	handleNotice((NoticeResponseMessage)resp);
                    break;

                case Redirect:
                    // Runs before the message is returned: the old stream is closed and a full
                    // startup is done on the destination, so the caller gets the Redirect only
                    // after the switch is complete.
                    handleRedirect((RedirectMessage) resp);
                    break;

                default:
                    break;
            }

            // ParameterStatus and Notice were fully handled above, so the loop reads the next
            // frame and callers never get them from the wire.
            if (!isAsynchronousMessage(resp))
                break; // if this is not an asynchronous message, then return the read message
        }

        return resp;
    }

    private boolean isAsynchronousMessage(ResponseMessage resp) {
        // The two message types that receiveOneResponseMessage handles itself and never returns.
        return resp.getType() == MessageType.ParameterStatus || resp.getType() == MessageType.Notice;
    }

    /**
     * Expedite the Write File message from server.
     * Returns one of below:
     *      1 : Expedited write-file message
     *      0 : No data available from server, or no write-file message could be read
     *      -1 : The next message from server is not a write-file message
     * @return 
     * @throws ErrorException 
     */
    public synchronized int expediteWriteFileMessage() throws ErrorException {
        // Returns 0 without blocking if the stream is gone or no bytes are buffered; otherwise -1
        // if the next frame is not WriteFile, and 1 once a WriteFile message has been handled.
        if (m_vStream == null || m_vStream.available() == 0)
            return 0;

        try {
            // check next protocol message type
            if (peekNextMessageType() != 'O')
                return -1;

            // The peek above saw 'O', so this consumes and builds the message; null would mean the
            // next byte was not 'O'.
            WriteFileResponseMessage resp = receiveWriteFileResponseMessage();
            if (resp == null) {
                return 0;
            }

            if (m_log.isEnabled())
                LogUtilities.logDebug("BE <= " + Arrays.toString(resp.getDebugInfo()), m_log);
            // Rejected-row messages are queued for later processing; others are written to disk now.
            if (resp.usingReturnRejectedFormat()) {
                // Rejected-row messages are queued under the queue's lock, so a later readMessage
                // returns them in order.
                synchronized(m_incomingQueue) {
                    m_incomingQueue.add(resp);
                }
            } else {
                // Other write-file messages are written out now and never reach readMessage.
                resp.writeToDisk();
            }
            return 1;
        } catch (IOException e) {
            throw logAndConvertToNetworkException(e);
        }
    }

    /**
     * Copies one server setting into the connection, matching the parameter name exactly and
     * case-sensitively; names not listed here are only logged. Boolean settings are true only for
     * the exact value "on".
     */
    private void handleParameterStatus(ParameterStatusResponseMessage resp) throws ClientErrorException {
    	String key = resp.getParameterName();
    	String val = resp.getParameterValue();
    	LogUtilities.logInfo("Session parameter " + key + " set to " + val, m_log);

    	if (key.equals("standard_conforming_strings")) {
    		m_connection.setUseStandardConformingStrings(val.equals("on"));
    	} else if (key.equals("MARS")) {
    		m_connection.setMarsEnabled(val.equals("on"));
    	} else if (key.equals("server_version")) {
    		m_connection.setServerVersion(val);
    	} else if (key.equals("client_locale")) {
            // A locale the connection rejects is ignored, so the session goes on with its previous
            // locale.
            try {
                m_connection.setServerLocale(val, false);
            } catch (ErrorException e) {
                // Ignored.
            }
    	} else if (key.equals("long_string_types")) {
            m_connection.setLongStringsEnabled(val.equals("on"));
    	} else if (key.equals("auto_commit")) {
            try {
                boolean newAutoCommit = val.equals("on");
                // The property is compared with the current value, where 1 means on, and is
                // written only when the two differ; for example, "off" with a stored 1 writes 0.
                boolean curAutoCommit = m_connection.getProperty(19).getLong() == 1L;
                if (newAutoCommit && !curAutoCommit || !newAutoCommit && curAutoCommit) {
                    // Update the connection's autocommit property
                    Variant v = new Variant(3, Long.valueOf((newAutoCommit) ? 1L : 0L));
                    m_connection.setPropertySDKOnly(19, v);
                }
            } catch (UtilsException e) {
                // Property errors are rewrapped as ClientErrorException, which
                // receiveOneResponseMessage lets propagate.
                throw new ClientErrorException(e.getMessage());
            } catch (ErrorException e) {
                throw new ClientErrorException(e.getMessage());
            }
        } else if (key.equals("client_label")) {
			// A server-side label change also updates the client info APPLICATIONNAME, and a
			// failure there is rewrapped as ClientErrorException.
			m_connection.setSessionLabel(val);
			try {
				m_connection.setLocalClientInfoProperty("APPLICATIONNAME", val);
			} catch (ClientInfoException e) {
				throw new ClientErrorException(e.getMessage());
			}
    	} else if (key.equals("protocol_version")) {
    	    // Later OAuth messages are decoded by this effective version, as
    	    // receiveOneResponseMessage shows.
    	    m_connection.setEffectiveProtocolVersion(ProtocolUtils.ProtocolVersion.fromString(val));
        } else if (key.equals("timezone")) {
        	m_connection.updateSessionTimezone(val);
        } else if (key.equals("database_name")) {
        	m_connection.setDatabaseName(val);
	    } else if (key.equals("request_complex_types")) {
	    	m_connection.setRequestComplexTypes(val.equals("on"));
    	} else if (key.equals("workload")) {
    		m_connection.setWorkload(val);
		} else if (key.equals("session_transfer_support")) {
			m_connection.setSessionTransferSupport(val.equals("on"));
    	}
    }

    /**
     * Shorthand for the array form with a single allowed type.
     */
    public ResponseMessage readExpectedMessage(MessageType expectedType) throws ErrorException {
        return readExpectedMessage(new MessageType[]{expectedType});
    }

    /**
     * Returns the next message if its type is one of those given. Otherwise a server Error is
     * thrown as its own exception, and any other type throws an unexpected-type error; either way
     * the message is consumed, not put back.
     */
    public ResponseMessage readExpectedMessage(MessageType[] expectedTypes) throws ErrorException {
        ResponseMessage resp = readMessage();
        MessageType actualType = resp.getType();
        for (MessageType expectedType : expectedTypes) {
            if (actualType.equals(expectedType)) {
                return resp;
            }
        }

        // Throw the ErrorException embedded (if any) otherwise create the ErrorException
        LogUtilities.logError("Message read (" + actualType + ") did not match any of the expected types: " +
                Arrays.toString(expectedTypes), m_log);
        switch (actualType) {
            case Error:
                throw ((ErrorResponseMessage)resp).getErrorData().buildException();
            default:
                throw VDriver.s_vExceptionBuilder.createGeneralException(
                        VMessageKey.PROTOCOL_ERROR_UNEXPECTED_TYPE.toString(),
                        actualType.toString()
                );
        }
    }
    
    /**
     * Moves the session to the node named in the Redirect: the old stream is closed, host, port,
     * address list, session info and auth method are replaced, and startup runs again from the
     * beginning on a new stream.
     */
    public void handleRedirect(RedirectMessage resp) throws BadAuthException, InvalidAuthorizationException, ErrorException, IOException{
    	// Clean up old connection
    	m_vStream.close();
        m_vStream = null;

    	// the redirect message carries the new host, port and sessionInfo
    	setSessionTransferConnectionParameters(resp);
        m_vStream = new VStream(m_connection);
        // The password is empty because the auth method is now sessionresume, and the server is
        // answered with the stored session info. initSession repeats load balancing if enabled,
        // TLS if requested, the startup parameters, authentication and startup messages.
        initSession("");
    }
    
    /**
     * Points the connection only at the redirect target and switches authentication to session
     * resume, so that the next startup presents the session info instead of credentials.
     */
    private void setSessionTransferConnectionParameters(RedirectMessage resp) {
    	VConnectionPropertyValue.AddressFamilyPreference pref = m_connection.getPreferredAddressFamily();
    	String host = resp.getDestinationHost();
    	int port = resp.getDestinationPort();
    	byte[] sessionInfo = resp.getSessionInfo();
    	// Build an address list holding only the destination, and set it on the connection.
    	AddressList list = new AddressList(host, port, new String[]{}, pref, m_connection);
    	// The preferred address family is kept from the current connection, while host and port
    	// come from the Redirect.
    	m_connection.setHost(host);
    	m_connection.setPort(port);
    	m_connection.setAddressList(list);
    	m_connection.setSessionTransferInfo(sessionInfo);
    	// This makes getAuthCategory send "SessionResume" in the next startup's auth_category.
    	m_connection.setAuthMethod("sessionresume");
    }

    /**
     * Logs the server notice and turns it into a Warning with its SQL state, message and error
     * code.
     */
    private void handleNotice(NoticeResponseMessage resp){
    	ServerErrorData notice = resp.getNotice();
        LogUtilities.logWarning(notice.toString(), m_log);

        String sqlState = notice.getSQLState();
        if (sqlState == null) sqlState = "01000"; // SQL standard general warning
        // The per-stream listener, if set, takes precedence over the connection's listener; with
        // neither, the notice is only logged.
        IWarningListener listener = ((m_currentWarningListener == null) ? m_connection.getWarningListener(): m_currentWarningListener);
    	if (listener != null)
    		listener.postWarning(new Warning(sqlState, notice.getMessage(), notice.getErrorCode()));
    
    }
    /**
     * Change this ProtocolStream's warning listener. If this remains null, the connection's warning listener will be used.
     * @param l the warning listener to set on this ProtocolStream
     */
    public void setWarningListener(IWarningListener l) {
    	// Notices received while this is set go only to this listener; authentication grace
    	// warnings still go to the connection's listener.
    	m_currentWarningListener = l;
    }

    /**
     * Clear the current warning listener.
     */
    public void clearWarningListener() {
    	m_currentWarningListener = null;
    }

    /**
     * Close the underlying stream; the stream is marked closed even if closing fails.
     */
    public void close() {
        // Does not consult ensureOpen, so it can be called at any time, including after the
        // connection itself has closed.
        LogUtilities.logFunctionEntrance(m_log);
        if (m_isClosed) {
            return;
        }

        try {
            m_vStream.close();
        } catch (IOException e) {
            LogUtilities.logError(e, m_log);
        } finally {
            // Set in finally, so a failed close still leaves the stream closed and a second close
            // returns at once.
            m_isClosed = true;
        }
    }

    /**
     * Pushes buffered requests to the server now rather than waiting for the next readMessage, and
     * clears the pending flag.
     */
    public void flush() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        ensureOpen();

        try {
            m_vStream.flush();
            m_hasOutgoingMessage = false;
        } catch (IOException e) {
            throw logAndConvertToNetworkException(e);
        }
    }

    /**
     * Checks only the owning connection, and only after enableOpenChecking; it does not look at
     * this stream's m_isClosed.
     */
    public void ensureOpen() throws ErrorException {
        if (m_initComplete && m_connection.isClosed())
            throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_CONNECTION_CLOSED.toString());
    }

    public void enableOpenChecking()
    {
        // Called once the session is set up; from then on every send, read and flush fails if the
        // connection is closed.
        m_initComplete = true;
    }

    /**
     * Logs the failure and builds a recoverable communication-link error with the IOException as
     * cause and its text as the message argument; the caller must throw the result.
     */
    private ErrorException logAndConvertToNetworkException(IOException ex) {
        LogUtilities.logError(ex, m_log);
        return new RecoverableException(
                    DiagState.DIAG_COMM_LINK_FAILURE,
                    101,
                    VMessageKey.NETWORK_ERROR_GENERAL.toString(),
                    new String[] {ex.toString()}, ex);
    }
}
