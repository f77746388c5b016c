package com.nortebex.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * A stand-in for the real database server, which cannot be had here.
 * <p>
 * It listens on a port of 127.0.0.1 and speaks the driver's wire protocol (PostgreSQL v3 with the
 * server's own additions, as the javadoc of the driver's io message classes gives them): startup,
 * authentication (passwords, tokens of a stand-in {@link IdentityProvider}, Kerberos through GSS),
 * simple and extended query, cancel and the session statements the driver issues; optionally TLS
 * and, as one of several nodes, load-balance answers and session redirects to another node. The
 * SQL itself runs on an embedded in-memory H2 database in PostgreSQL mode, so results are
 * computed, never canned. One thread serves each client, and each session has its own H2
 * connection to the one shared database, so sessions see each other's committed data.
 * <p>
 * Tests use it in-process ({@code new StandInServer().addUser(...).start(0)}); by hand it runs as
 * {@code java -jar stubs/target/stubs-<version>-all.jar --port 5433 --user name:password:method}.
 */
public final class StandInServer implements AutoCloseable {

    private static final AtomicInteger s_instances = new AtomicInteger();

    /** A user as configured: the password and the method the server asks for it with. */
    static final class User {
        final String m_password;
        final String m_method;

        User(String password, String method) {
            m_password = password;
            m_method = method;
        }
    }

    private final String m_url;
    // Keeps the in-memory database alive while the server lives.
    private final Connection m_keeper;
    private final Map<String, User> m_users = new ConcurrentHashMap<>();
    private final Map<Integer, Session> m_sessions = new ConcurrentHashMap<>();
    private final AtomicInteger m_nextPid = new AtomicInteger(1000);
    private ServerSocket m_socket;
    private Thread m_acceptor;
    private volatile boolean m_closed;
    private IdentityProvider m_idp;
    private Subject m_kerberos;
    // Set up before start: TLS (with a client certificate request), the nodes to balance or redirect to.
    SSLContext m_tls;
    boolean m_clientCert;
    StandInServer m_balanceTo, m_redirectTo;
    /** Session info a redirecting node handed out for this node, and the user it signs in. */
    final Map<String, String> m_transfers = new ConcurrentHashMap<>();

    /** Creates the server's database: one in-memory H2 database (PostgreSQL mode) with a name of its own and the catalog views. */
    public StandInServer() {
        m_url = "jdbc:h2:mem:standin" + s_instances.incrementAndGet()
                + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH";
        try {
            m_keeper = DriverManager.getConnection(m_url, "sa", "");
            try (Statement st = m_keeper.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/com/nortebex/stubs/catalog.sql'");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the H2 database", e);
        }
    }

    /**
     * Adds a user. authMethod is "password" (cleartext), "md5", "sha512", "oauth" (a token of the
     * {@link #identityProvider}), "gss" (Kerberos, see {@link #kerberos}) or "krb5" (asks for plain
     * Kerberos 5, which clients refuse). The user also becomes an H2 user (an admin), so the
     * session's SQL runs as that name.
     */
    public StandInServer addUser(String name, String password, String authMethod) {
        if (!List.of("password", "md5", "sha512", "oauth", "gss", "krb5").contains(authMethod)) {
            throw new IllegalArgumentException("Unknown authentication method: " + authMethod);
        }
        try (Statement st = m_keeper.createStatement()) {
            st.execute("CREATE USER IF NOT EXISTS \"" + name.replace("\"", "\"\"") + "\" PASSWORD '' ADMIN");
        } catch (SQLException e) {
            throw new IllegalArgumentException("Cannot create user " + name, e);
        }
        m_users.put(name, new User(password, authMethod));
        return this;
    }

    /** The identity provider whose access tokens "oauth" users sign in with. */
    public StandInServer identityProvider(IdentityProvider idp) {
        m_idp = idp;
        return this;
    }

    /**
     * Accepts GSS sign-ins of "gss" users for the service principal, whose keys are read from the
     * keytab (JAAS Krb5LoginModule; krb5.conf as the JVM is set up).
     */
    public StandInServer kerberos(String principal, String keytab) throws LoginException {
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab, "principal", principal,
                "storeKey", "true", "isInitiator", "false", "doNotPrompt", "true");
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        LoginContext login = new LoginContext("stand-in", new Subject(), null, config);
        login.login();
        m_kerberos = login.getSubject();
        return this;
    }

    /**
     * Answers SSLRequest with 'S' and speaks TLS with the key in keyStore (a file keytool made).
     * With a trustStore it asks for a client certificate and accepts only those the store trusts.
     * Both stores have the given password.
     */
    public StandInServer tls(String keyStore, String trustStore, String password) throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(keyStore), password.toCharArray()), password.toCharArray());
        TrustManager[] trust = null;
        if (trustStore != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(KeyStore.getInstance(new File(trustStore), password.toCharArray()));
            trust = tmf.getTrustManagers();
        }
        m_tls = SSLContext.getInstance("TLS");
        m_tls.init(kmf.getKeyManagers(), trust, null);
        m_clientCert = trustStore != null;
        return this;
    }

    /** Answers LoadBalanceRequest with the address of node. */
    public StandInServer loadBalanceTo(StandInServer node) {
        m_balanceTo = node;
        return this;
    }

    /** Signs clients in, then redirects those that support session transfer to node, which accepts their session info. */
    public StandInServer redirectTo(StandInServer node) {
        m_redirectTo = node;
        return this;
    }

    /** Binds 127.0.0.1:port (0 = a free port) and starts accepting clients. */
    public StandInServer start(int port) throws IOException {
        m_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        m_acceptor = new Thread(this::acceptLoop, "stand-in-accept-" + m_socket.getLocalPort());
        m_acceptor.setDaemon(true);
        m_acceptor.start();
        return this;
    }

    public int getPort() {
        return m_socket.getLocalPort();
    }

    /** The address the server listens on, as text. */
    String host() {
        return m_socket.getInetAddress().getHostAddress();
    }

    /** A direct H2 connection to the server's database, for tests that check data. */
    public Connection openH2Connection() throws SQLException {
        return DriverManager.getConnection(m_url, "sa", "");
    }

    /** Stops accepting, ends every session and lets the database go. */
    @Override
    public void close() {
        m_closed = true;
        Session.closeQuietly(m_socket);
        for (Session s : m_sessions.values()) {
            s.kill();
        }
        Session.closeQuietly(m_keeper);
    }

    private void acceptLoop() {
        while (!m_closed) {
            try {
                Socket client = m_socket.accept();
                Thread t = new Thread(new Session(this, client), "stand-in-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!m_closed) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    boolean tokenIssued(String token) {
        return m_idp != null && m_idp.issued(token);
    }

    Subject kerberosService() {
        return m_kerberos;
    }

    /** The protocol type code of an H2 type name, for the catalog views (catalog.sql). */
    public static int typeCode(String h2Type) {
        // information_schema names ARRAY and ROW columns without their element or field types
        return "ARRAY".equalsIgnoreCase(h2Type) ? Column.ARRAY : "ROW".equalsIgnoreCase(h2Type) ? Column.ROW : Column.code(h2Type);
    }

    User user(String name) {
        return m_users.get(name);
    }

    /** The H2 connection a session of the given user works on. */
    Connection connectH2(String user) throws SQLException {
        return DriverManager.getConnection(m_url, user, "");
    }

    int register(Session s) {
        int pid = m_nextPid.incrementAndGet();
        m_sessions.put(pid, s);
        return pid;
    }

    void unregister(int pid) {
        m_sessions.remove(pid);
    }

    /** Answers a CancelRequest: cancels the running statement of the session with this pid and key. */
    void cancel(int pid, int key) {
        Session s = m_sessions.get(pid);
        if (s != null) {
            s.cancel(key);
        }
    }

    /** {@code --port N --user name:password[:method]} (repeatable; method password, md5 or sha512, default sha512). */
    public static void main(String[] args) {
        int port = 5433;
        StandInServer server = new StandInServer();
        try {
            for (int i = 0; i < args.length; i++) {
                if ("--port".equals(args[i]) && i + 1 < args.length) {
                    port = Integer.parseInt(args[++i]);
                } else if ("--user".equals(args[i]) && i + 1 < args.length) {
                    String[] u = args[++i].split(":", 3);
                    server.addUser(u[0], u.length > 1 ? u[1] : "", u.length > 2 ? u[2] : "sha512");
                } else {
                    throw new IllegalArgumentException("Unknown argument: " + args[i]);
                }
            }
            server.start(port);
            System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort());
            server.m_acceptor.join();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: --port N --user name:password[:password|md5|sha512] ...");
            server.close();
            System.exit(1);
        }
    }
}
