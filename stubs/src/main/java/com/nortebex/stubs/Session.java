package com.nortebex.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * One client of the stand-in server: startup and authentication, then simple and extended query
 * (and COPY ... FROM LOCAL in both)
 * on the session's own H2 connection, including the session statements the driver issues, and
 * MARS (results kept for MarsRequest). Layouts: the PostgreSQL protocol and the javadoc of the
 * driver's message classes.
 */
final class Session implements Runnable {
    private static final int SSL_REQUEST = 80877103;
    private static final int CANCEL_REQUEST = 80877102;
    private static final int LOAD_BALANCE_REQUEST = 80936960;
    private static final int AUTH_OK = 0, AUTH_PASSWORD = 3, AUTH_MD5 = 5, AUTH_SESSION_TRANSFER = 13, AUTH_SHA512 = 0x10200;
    private static final int AUTH_KRB5 = 2, AUTH_GSS = 7, AUTH_GSS_CONTINUE = 8, AUTH_OAUTH = 12;
    /** Vendor code of a failed sign-in (the driver checks it). */
    private static final int INVALID_PASSWORD = 3781;
    // An OAuth token refused: a code other than the password ones, so the driver refreshes its token.
    private static final int INVALID_TOKEN = 3790;
    private static final String SERVER_VERSION = "v10.3.3-0";
    private static final short[] TEXT = new short[0];
    private static final SecureRandom s_random = new SecureRandom();

    // Session statements, matched on the whole (trimmed) statement.
    private static final Pattern AUTOCOMMIT = Pattern.compile("(?is)set\\s+session\\s+autocommit\\s*(?:to|=)\\s*(on|off)");
    private static final Pattern CHARACTERISTICS = Pattern.compile("(?is)set\\s+session\\s+characteristics\\s+as\\s+transaction\\s+(.*)");
    private static final Pattern ISOLATION = Pattern.compile("(?is).*isolation\\s+level\\s+(read\\s+uncommitted|read\\s+committed|repeatable\\s+read|serializable).*");
    private static final Pattern READ_MODE = Pattern.compile("(?is).*\\bread\\s+(only|write)\\b.*");
    private static final Pattern LOCALE = Pattern.compile("(?is)set\\s+locale\\s*(?:to|=)\\s*'((?:[^']|'')*)'");
    private static final Pattern TIMEZONE = Pattern.compile("(?is)set\\s+(?:timezone|time\\s+zone)\\s*(?:to|=)?\\s*'((?:[^']|'')*)'");
    private static final Pattern SEARCH_PATH = Pattern.compile("(?is)set\\s+search_path\\s*(?:to|=)\\s*(.+)");
    private static final Pattern SHOW_SEARCH_PATH = Pattern.compile("(?is)show\\s+search_path");
    private static final Pattern MARS = Pattern.compile("(?is)set\\s+mars\\s*(?:to|=)\\s*(on|off)");
    private static final Pattern CLIENT_LABEL = Pattern.compile("(?is)select\\s+set_client_label\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)");
    private static final Pattern COMMIT = Pattern.compile("(?is)(?:commit|end)(?:\\s+(?:work|transaction))?");
    private static final Pattern ROLLBACK = Pattern.compile("(?is)(?:rollback|abort)(?:\\s+(?:work|transaction))?");
    private static final Pattern BEGIN = Pattern.compile("(?is)(?:begin|start\\s+transaction)\\b.*");
    private static final Pattern SAVEPOINT = Pattern.compile("(?is)savepoint\\s+(.+)");
    private static final Pattern RELEASE = Pattern.compile("(?is)release\\s+(?:savepoint\\s+)?(.+)");
    private static final Pattern ROLLBACK_TO = Pattern.compile("(?is)rollback\\s+(?:work\\s+|transaction\\s+)?to\\s+(?:savepoint\\s+)?(.+)");
    private static final Pattern[] SESSION_STATEMENTS = {AUTOCOMMIT, CHARACTERISTICS, LOCALE, TIMEZONE, SEARCH_PATH,
        SHOW_SEARCH_PATH, MARS, CLIENT_LABEL, COMMIT, ROLLBACK, BEGIN, SAVEPOINT, RELEASE, ROLLBACK_TO};

    private static final Pattern FIRST_WORD = Pattern.compile("(?s)(?:\\s|--[^\\n]*|/\\*.*?\\*/|\\()*([A-Za-z_]+)");
    private static final Pattern WRITE_SQL = Pattern.compile("(?is)\\s*(insert|update|delete|merge|create|drop|alter|truncate|grant|revoke|copy)\\b");
    private static final Pattern COPY_LOCAL = Pattern.compile("(?is)\\s*copy\\s.*\\bfrom\\s+local\\b.*");
    // COPY table [(columns)] FROM LOCAL 'file'[, 'file'...] options
    private static final Pattern COPY = Pattern.compile(
            "(?is)\\s*copy\\s+([\\w.\"]+)\\s*(?:\\(([^)]*)\\))?\\s*from\\s+local\\s+('(?:[^']|'')*'(?:\\s*,\\s*'(?:[^']|'')*')*)(.*)");
    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'");
    private static final Pattern COMPLEX_FEATURE = Pattern.compile("\"request_complex_types\"\\s*:\\s*true");
    private static final Pattern TRANSFER_FEATURE = Pattern.compile("\"session_transfer_support\"\\s*:\\s*true");

    /** A parsed statement; m_ps is null for empty and session statements. */
    private static final class Prepared {
        final String m_sql;
        PreparedStatement m_ps;
        int[] m_types = new int[0];

        Prepared(String sql) {
            m_sql = sql;
        }
    }

    /** A bound statement; m_rs is open while the portal is suspended. */
    private static final class Portal {
        final Prepared m_stmt;
        final String[] m_values;
        final short[] m_formats;
        Column[] m_cols;
        ResultSet m_rs;
        int m_count;

        Portal(Prepared stmt, String[] values, short[] formats) {
            m_stmt = stmt;
            m_values = values;
            m_formats = formats;
        }
    }

    /** With MARS on: the DataRows of a result kept for MarsRequest, and how many it had. */
    private static final class Kept {
        final ArrayDeque<Msg> m_rows = new ArrayDeque<>();
        int m_count;
    }

    private final StandInServer m_server;
    private volatile Socket m_socket;
    private DataInputStream m_in;
    private OutputStream m_out;
    // Replies wait here until the client has nothing more to send (or it grows), as PG flushes.
    private final ByteArrayOutputStream m_pending = new ByteArrayOutputStream();
    private Connection m_conn;
    private int m_pid, m_key, m_protocolVersion;
    private volatile Statement m_running;

    // m_inTxn: inside a transaction ('T'), m_failed: an error happened in it ('E');
    // m_explicitTxn: BEGIN turned H2's autocommit off until COMMIT/ROLLBACK
    private boolean m_complexTypes, m_mars, m_autoCommit, m_explicitTxn, m_inTxn, m_failed, m_readOnly, m_skipToSync;
    // m_syncInCopy: a prepared COPY read the Sync that ends it while reading its data
    private boolean m_syncInCopy;
    private String m_label = "";
    private String m_searchPath = "public";
    private ZoneId m_zone = ZoneId.systemDefault();
    private final Map<String, Savepoint> m_savepoints = new HashMap<>();
    private final Map<String, Prepared> m_statements = new HashMap<>();
    private final Map<String, Portal> m_portals = new HashMap<>();
    private final Map<String, Kept> m_kept = new HashMap<>();
    private int m_lastKept;

    Session(StandInServer server, Socket socket) {
        m_server = server;
        m_socket = socket;
    }

    @Override
    public void run() {
        try {
            m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            m_out = m_socket.getOutputStream();
            if (startup()) {
                serve();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            m_server.unregister(m_pid);
            closeQuietly(m_conn);
            kill();
        }
    }

    /** Cancels the running statement if the key matches (CancelRequest from another socket). */
    void cancel(int key) {
        Statement running = m_running;
        if (key == m_key && running != null) {
            try {
                running.cancel();
            } catch (SQLException ignored) {
                // nothing to cancel
            }
        }
    }

    void kill() {
        closeQuietly(m_socket);
    }

    static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
            // closing anyway
        }
    }

    // ---- startup and authentication

    /** Reads the startup packet(s) and signs the user in; false when the connection is to end. */
    private boolean startup() throws IOException {
        Map<String, String> params = null;
        while (params == null) {
            int len = m_in.readInt();
            int code = m_in.readInt();
            if (len < 8 || len > (1 << 20)) {
                return false;
            }
            byte[] body = new byte[len - 8];
            m_in.readFully(body);
            ByteBuffer b = ByteBuffer.wrap(body);
            switch (code) {
                case SSL_REQUEST:           // 'S' = TLS handshake next, 'N' = go on in plain text
                    m_pending.write(m_server.m_tls == null ? 'N' : 'S');
                    flush();
                    if (m_server.m_tls != null) {
                        SSLSocket ssl = (SSLSocket) m_server.m_tls.getSocketFactory().createSocket(m_socket, null, m_socket.getPort(), true);
                        ssl.setUseClientMode(false);
                        ssl.setNeedClientAuth(m_server.m_clientCert);
                        m_socket = ssl;
                        ssl.startHandshake();
                        m_in = new DataInputStream(new BufferedInputStream(ssl.getInputStream()));
                        m_out = ssl.getOutputStream();
                    }
                    break;
                case LOAD_BALANCE_REQUEST:  // 'Y', Int32 length (counting itself), Int32 port, String host; 'N' = stay here
                    StandInServer to = m_server.m_balanceTo;
                    if (to == null) {
                        m_pending.write('N');
                    } else {
                        new Msg('Y').i32(to.getPort()).str(to.host()).send();
                    }
                    flush();
                    break;
                case CANCEL_REQUEST:
                    m_server.cancel(b.getInt(), b.getInt());
                    return false;
                default:
                    if (code >>> 16 != 3) {
                        return false;
                    }
                    if (m_server.m_tls != null && !(m_socket instanceof SSLSocket)) {
                        return fatal("28000", "This server accepts TLS connections only", INVALID_PASSWORD);
                    }
                    m_protocolVersion = code;
                    params = new HashMap<>();
                    while (b.hasRemaining()) {
                        String key = cstr(b);
                        if (key.isEmpty()) {
                            break;
                        } else if (key.equals("protocol_version")) {
                            // 4 raw bytes, (major << 16) | minor, then a NUL; the server uses what the client asks
                            m_protocolVersion = b.getInt();
                            b.get();
                        } else {
                            params.put(key, cstr(b));
                        }
                    }
            }
        }

        String user = params.getOrDefault("user", "");
        StandInServer.User u = m_server.user(user);
        boolean resumed = "SessionResume".equals(params.get("auth_category"));
        if (u != null && !resumed && "oauth".equals(u.m_method)) {
            if (!authenticateOAuth(params.getOrDefault("oauth_access_token", ""))) {
                return fatal("28000", "Invalid OAuth access token", INVALID_TOKEN);
            }
        } else if (u == null || !(resumed ? resume(user) : authenticate(user, u))) {
            return fatal("28000", "Invalid username or password", INVALID_PASSWORD);
        }
        StandInServer to = m_server.m_redirectTo;
        if (to != null && TRANSFER_FEATURE.matcher(params.getOrDefault("protocol_features", "")).find()) {
            // Redirect 'r' after AuthOk: String host, Int32 port, Int64 length, session info
            String info = Long.toHexString(s_random.nextLong());
            to.m_transfers.put(info, user);
            new Msg('R').i32(AUTH_OK).send();
            new Msg('r').str(to.host()).i32(to.getPort()).i32(0).i32(info.length()).raw(info.getBytes(StandardCharsets.US_ASCII)).send();
            flush();
            return false;
        }
        try {
            m_conn = m_server.connectH2(user);
            m_conn.setAutoCommit(false); // the server's sessions start with autocommit off
        } catch (SQLException e) {
            return fatal(e.getSQLState(), e.getMessage(), e.getErrorCode());
        }
        m_label = params.getOrDefault("client_label", "");
        m_complexTypes = "on".equalsIgnoreCase(params.get("request_complex_types"))
                || COMPLEX_FEATURE.matcher(params.getOrDefault("protocol_features", "")).find();
        m_mars = "on".equalsIgnoreCase(params.get("mars"));
        m_key = s_random.nextInt();
        m_pid = m_server.register(this);

        new Msg('R').i32(AUTH_OK).send();
        parameterStatus("server_version", SERVER_VERSION);
        parameterStatus("protocol_version", String.valueOf(m_protocolVersion));
        parameterStatus("standard_conforming_strings", "on");
        parameterStatus("timezone", m_zone.getId());
        parameterStatus("database_name", params.getOrDefault("database", ""));
        parameterStatus("auto_commit", "off");
        parameterStatus("client_label", m_label);
        parameterStatus("request_complex_types", m_complexTypes ? "on" : "off");
        parameterStatus("MARS", m_mars ? "on" : "off");
        new Msg('K').i32(m_pid).i32(m_key).send();
        readyForQuery();
        return true;
    }

    private boolean fatal(String state, String message, int code) throws IOException {
        errorResponse('E', "FATAL", state, message, code);
        flush();
        return false;
    }

    /**
     * OAuth: a token sent at startup (the driver's backward compatibility) or else asked for with
     * AuthOAuth (Strings authUrl, tokenUrl, clientId from protocol 3.15, scope, validateHostname
     * from 3.16; all empty here). Only tokens the identity provider issued pass.
     */
    private boolean authenticateOAuth(String token) throws IOException {
        if (token.isEmpty()) {
            Msg request = new Msg('R').i32(AUTH_OAUTH);
            for (int i = m_protocolVersion >= 0x30010 ? 5 : m_protocolVersion >= 0x3000F ? 3 : 0; i > 0; i--) {
                request.str("");
            }
            request.send();
            flush();
            byte[] answer = readPassword();
            token = answer == null ? "" : cstr(ByteBuffer.wrap(answer));
        }
        return m_server.tokenIssued(token);
    }

    /** GSS: accepts the client's Kerberos context with the service's keys; its name must be the user's. */
    private boolean authenticateGss(String user) throws IOException {
        new Msg('R').i32(AUTH_GSS).send();
        flush();
        try {
            return Subject.doAs(m_server.kerberosService(), (PrivilegedExceptionAction<Boolean>) () -> {
                GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                while (!context.isEstablished()) {
                    byte[] token = readPassword();
                    if (token == null) {
                        return false;
                    }
                    token = context.acceptSecContext(token, 0, token.length);
                    if (token != null) {
                        new Msg('R').i32(AUTH_GSS_CONTINUE).raw(token).send();
                        flush();
                    }
                }
                return context.getSrcName().toString().startsWith(user + "@");
            });
        } catch (PrivilegedActionException e) {
            return false;
        }
    }

    /** The body of a password message 'p'; null when the client sent something else or left. */
    private byte[] readPassword() throws IOException {
        if (m_in.read() != 'p') {
            return null;
        }
        byte[] body = new byte[m_in.readInt() - 4];
        m_in.readFully(body);
        return body;
    }

    /**
     * Asks for the password as the user is configured and checks the answer ("gss": Kerberos;
     * "krb5": asks for plain Kerberos 5, which the driver refuses).
     */
    private boolean authenticate(String user, StandInServer.User u) throws IOException {
        if ("gss".equals(u.m_method)) {
            return authenticateGss(user);
        }
        byte[] salt = new byte[4];
        s_random.nextBytes(salt);
        byte[] password = u.m_password.getBytes(StandardCharsets.UTF_8);
        String expected;
        Msg request = new Msg('R');
        if ("krb5".equals(u.m_method)) {
            request.i32(AUTH_KRB5);
            expected = null;
        } else if ("password".equals(u.m_method)) {
            request.i32(AUTH_PASSWORD);
            expected = u.m_password;
        } else if ("md5".equals(u.m_method)) {
            request.i32(AUTH_MD5).raw(salt);
            String inner = hexDigest("MD5", password, user.getBytes(StandardCharsets.UTF_8));
            expected = "md5" + hexDigest("MD5", inner.getBytes(StandardCharsets.US_ASCII), salt);
        } else {
            byte[] userSalt = new byte[16];
            s_random.nextBytes(userSalt);
            request.i32(AUTH_SHA512).raw(salt).i32(userSalt.length).raw(userSalt);
            String inner = hexDigest("SHA-512", password, userSalt);
            expected = "sha512" + hexDigest("SHA-512", inner.getBytes(StandardCharsets.US_ASCII), salt);
        }
        request.send();
        String answer = password();
        return answer != null && answer.equals(expected);
    }

    /** Asks for the session info a redirecting node handed out for this user (session transfer). */
    private boolean resume(String user) throws IOException {
        new Msg('R').i32(AUTH_SESSION_TRANSFER).send();
        String info = password();
        return info != null && user.equals(m_server.m_transfers.remove(info));
    }

    /** Sends what is pending and reads the password message; null when the client sends something else. */
    private String password() throws IOException {
        flush();
        byte[] body = readPassword();
        return body == null ? null : cstr(ByteBuffer.wrap(body));
    }

    private static String hexDigest(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) {
                digest.update(part);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- message loop

    private void serve() throws IOException {
        while (true) {
            if (m_in.available() == 0) {
                flush();
            }
            int type = m_in.read();
            if (type < 0 || type == 'X') {
                return;
            }
            byte[] body = new byte[m_in.readInt() - 4];
            m_in.readFully(body);
            ByteBuffer b = ByteBuffer.wrap(body);
            if (type == 'Q') {
                simpleQuery(cstr(b));
            } else if (type == '_') {
                marsRequest(b);
            } else if (type == 'S') {
                m_skipToSync = false;
                readyForQuery();
            } else if (type == 'e') {
                // CopyError: the client aborts what it was sending (a streaming batch insert).
                errorResponse('E', "ERROR", "57014", "Aborted by the client: " + cstr(b), 0);
                m_skipToSync = false;
                readyForQuery();
            } else if (!m_skipToSync) {
                try {
                    switch (type) {
                        case 'P': parse(b); break;
                        case 'B': bind(b); break;
                        case 'D': describe(b); break;
                        case 'E': execute(b); break;
                        case 'C': close(b); break;
                        case 'H': flush(); break;
                        default: throw new SQLException("Unexpected message type " + (char) type, "08P01");
                    }
                } catch (SQLException | RuntimeException e) {
                    error(e);
                    m_skipToSync = true;
                }
                if (m_syncInCopy) {
                    // the Sync that a prepared COPY read ahead of its data ends the query now
                    m_syncInCopy = false;
                    m_skipToSync = false;
                    readyForQuery();
                }
            }
        }
    }

    private void simpleQuery(String sql) throws IOException {
        List<String> statements = split(sql);
        if (statements.isEmpty()) {
            new Msg('I').send();
        }
        for (String s : statements) {
            try {
                simpleStatement(s);
            } catch (SQLException | RuntimeException e) {
                error(e);
                break;
            }
        }
        readyForQuery();
    }

    private void simpleStatement(String sql) throws SQLException, IOException {
        if (isSessionStatement(sql)) {
            sessionStatement(sql, true);
            return;
        }
        checkWritable(sql);
        if (COPY_LOCAL.matcher(sql).matches()) {
            copy(sql);
            return;
        }
        try (Statement st = m_conn.createStatement()) {
            boolean query = execute(st, sql);
            afterWork(st);
            if (query) {
                try (ResultSet rs = st.getResultSet()) {
                    Column[] cols = Column.describe(rs.getMetaData(), TEXT);
                    rowDescription(cols);
                    if (m_mars) {
                        keep(rs, cols);
                    } else {
                        complete("SELECT " + sendRows(rs, cols, 0));
                    }
                }
            } else {
                complete(tag(sql, st.getUpdateCount()));
            }
        }
    }

    // ---- extended query

    private void parse(ByteBuffer b) throws SQLException, IOException {
        String name = cstr(b);
        String sql = cstr(b);
        int[] types = new int[b.getShort()];
        for (int i = 0; i < types.length; i++) {
            types[i] = b.getInt();
        }
        closeStatement(name);
        Prepared p = new Prepared(sql);
        if (!sql.trim().isEmpty() && !isSessionStatement(sql) && !COPY_LOCAL.matcher(sql).matches()) {
            p.m_ps = m_conn.prepareStatement(sql);
            ParameterMetaData pm = p.m_ps.getParameterMetaData();
            p.m_types = new int[pm.getParameterCount()];
            for (int i = 0; i < p.m_types.length; i++) {
                p.m_types[i] = i < types.length && types[i] != 0 ? types[i] : Column.code(pm.getParameterTypeName(i + 1));
            }
        }
        m_statements.put(name, p);
        new Msg('1').send();
        new Msg('m').str(firstWord(sql)).i16(COPY_LOCAL.matcher(sql).matches() ? 1 : 0).send();
    }

    private void bind(ByteBuffer b) throws SQLException, IOException {
        String portal = cstr(b);
        Prepared p = statement(cstr(b));
        short[] in = shorts(b);
        String[] values = new String[b.getShort()];
        for (int i = 0; i < values.length; i++) {
            int len = b.getInt();
            if (len >= 0 && (in.length == 1 ? in[0] : in.length > i ? in[i] : 0) == 1) {
                values[i] = Column.fromBinary(b, len, i < p.m_types.length ? p.m_types[i] : 0);
            } else if (len >= 0) {
                values[i] = new String(b.array(), b.position(), len, StandardCharsets.UTF_8);
                b.position(b.position() + len);
            }
        }
        short[] formats = shorts(b);
        closePortal(portal);
        m_portals.put(portal, new Portal(p, values, formats));
        new Msg('2').send();
    }

    private void describe(ByteBuffer b) throws SQLException, IOException {
        char kind = (char) b.get();
        String name = cstr(b);
        if (kind == 'S') {
            Prepared p = statement(name);
            Msg t = new Msg('t').i16(p.m_types.length);
            for (int type : p.m_types) {
                t.i32(type);
            }
            t.send();
            ResultSetMetaData md = p.m_ps == null ? null : p.m_ps.getMetaData();
            rowDescription(md == null ? null : Column.describe(md, TEXT));
        } else {
            Portal pt = portal(name);
            if (pt.m_cols == null && pt.m_stmt.m_ps != null) {
                ResultSetMetaData md = pt.m_rs != null ? pt.m_rs.getMetaData() : pt.m_stmt.m_ps.getMetaData();
                pt.m_cols = md == null ? null : Column.describe(md, pt.m_formats);
            }
            rowDescription(pt.m_cols);
        }
    }

    private void execute(ByteBuffer b) throws SQLException, IOException {
        Portal pt = portal(cstr(b));
        int maxRows = b.getInt();
        if (pt.m_rs == null) {
            Prepared p = pt.m_stmt;
            if (p.m_sql.trim().isEmpty()) {
                new Msg('I').send();
                return;
            } else if (COPY_LOCAL.matcher(p.m_sql).matches()) {
                checkWritable(p.m_sql);
                copy(p.m_sql);
                return;
            } else if (p.m_ps == null) {
                sessionStatement(p.m_sql, false);
                return;
            }
            checkWritable(p.m_sql);
            for (int i = 0; i < pt.m_values.length; i++) {
                Column.bind(p.m_ps, i + 1, pt.m_values[i], i < p.m_types.length ? p.m_types[i] : 0);
            }
            boolean query = execute(p.m_ps, null);
            afterWork(p.m_ps);
            if (!query) {
                complete(tag(p.m_sql, p.m_ps.getUpdateCount()));
                return;
            }
            pt.m_rs = p.m_ps.getResultSet();
            if (pt.m_cols == null) {
                pt.m_cols = Column.describe(pt.m_rs.getMetaData(), pt.m_formats);
            }
            if (m_mars) {
                keep(pt.m_rs, pt.m_cols);
                pt.m_rs.close();
                pt.m_rs = null;
                return;
            }
        }
        int sent = sendRows(pt.m_rs, pt.m_cols, maxRows);
        pt.m_count += sent;
        if (maxRows > 0 && sent == maxRows) {
            new Msg('s').send();
        } else {
            pt.m_rs.close();
            pt.m_rs = null;
            complete("SELECT " + pt.m_count);
        }
    }

    private void close(ByteBuffer b) throws SQLException, IOException {
        if (b.get() == 'S') {
            closeStatement(cstr(b));
        } else {
            closePortal(cstr(b));
        }
        new Msg('3').send();
    }

    private Prepared statement(String name) throws SQLException {
        return find(m_statements, name, "Prepared statement", "26000");
    }

    private Portal portal(String name) throws SQLException {
        return find(m_portals, name, "Portal", "34000");
    }

    private static <T> T find(Map<String, T> map, String name, String what, String state) throws SQLException {
        T found = map.get(name);
        if (found == null) {
            throw new SQLException(what + " \"" + name + "\" does not exist", state);
        }
        return found;
    }

    private void closeStatement(String name) throws SQLException {
        Prepared p = m_statements.remove(name);
        if (p != null && p.m_ps != null) {
            p.m_ps.close();
        }
    }

    private void closePortal(String name) throws SQLException {
        Portal p = m_portals.remove(name);
        if (p != null && p.m_rs != null) {
            p.m_rs.close();
        }
    }

    // ---- execution on H2

    /** Runs a statement where a CancelRequest can reach it; true when it gave a result set. */
    private boolean execute(Statement st, String sql) throws SQLException {
        m_running = st;
        try {
            return sql == null ? ((PreparedStatement) st).execute() : st.execute(sql);
        } finally {
            m_running = null;
        }
    }

    /** After a statement ran: transaction state and warnings as notices. */
    private void afterWork(Statement st) throws SQLException, IOException {
        if (!m_autoCommit || m_explicitTxn) {
            m_inTxn = true;
        }
        m_failed = false;
        for (SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning()) {
            errorResponse('N', "WARNING", w.getSQLState() == null ? "01000" : w.getSQLState(), w.getMessage(), w.getErrorCode());
        }
        st.clearWarnings();
    }

    private int sendRows(ResultSet rs, Column[] cols, int maxRows) throws SQLException, IOException {
        int n = 0;
        while ((maxRows == 0 || n < maxRows) && rs.next()) {
            row(rs, cols).send();
            n++;
        }
        return n;
    }

    private Msg row(ResultSet rs, Column[] cols) throws SQLException {
        Msg row = new Msg('D').i16(cols.length);
        for (int i = 0; i < cols.length; i++) {
            byte[] v = cols[i].encode(rs, i + 1, m_zone);
            row.i32(v == null ? -1 : v.length).raw(v == null ? new byte[0] : v);
        }
        return row;
    }

    /** MARS: keeps the rows of a result and sends MarsResponse '_' (Int32 result id) instead. */
    private void keep(ResultSet rs, Column[] cols) throws SQLException, IOException {
        Kept kept = new Kept();
        while (rs.next()) {
            kept.m_rows.add(row(rs, cols));
        }
        kept.m_count = kept.m_rows.size();
        m_kept.put(String.valueOf(++m_lastKept), kept);
        new Msg('_').i32(m_lastKept).send();
    }

    /**
     * MarsRequest '_' (Int32 result id, Int32 bytes): the next rows up to that many bytes of
     * DataRow bodies, then PortalSuspended, or CommandComplete at the end; bytes 0 drops the
     * result. Then ReadyForQuery.
     */
    private void marsRequest(ByteBuffer b) throws IOException {
        try {
            String id = String.valueOf(b.getInt());
            int bytes = b.getInt();
            Kept kept = find(m_kept, id, "Result", "34000");
            for (int sent = 0; bytes > 0 && sent < bytes && !kept.m_rows.isEmpty(); ) {
                Msg row = kept.m_rows.poll();
                sent += row.m_body.size();
                row.send();
            }
            if (bytes > 0 && !kept.m_rows.isEmpty()) {
                new Msg('s').send();
            } else {
                m_kept.remove(id);
                complete("SELECT " + kept.m_count);
            }
        } catch (SQLException e) {
            error(e);
        }
        readyForQuery();
    }

    /** Runs a query of the server's own (SHOW and the like) with string arguments and sends its rows. */
    private void ownQuery(boolean simple, String sql, String... args) throws SQLException, IOException {
        try (PreparedStatement ps = m_conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                Column[] cols = Column.describe(rs.getMetaData(), TEXT);
                if (simple) {
                    rowDescription(cols);
                }
                complete("SELECT " + sendRows(rs, cols, 0));
            }
        }
    }

    private void checkWritable(String sql) throws SQLException {
        Matcher m = WRITE_SQL.matcher(sql);
        if (m_readOnly && m.lookingAt()) {
            throw new SQLException("Cannot execute " + m.group(1).toUpperCase(Locale.ROOT)
                    + " in a read-only transaction", "25006");
        }
    }

    // ---- COPY ... FROM LOCAL

    /**
     * COPY table [(columns)] FROM LOCAL 'file'[, ...] [DELIMITER [AS] 'c'] [NULL [AS] 's']
     * [REJECTED DATA 'path'] [EXCEPTIONS 'path']: asks the client for the files (VerifyFiles,
     * CopyIn, LoadFile per file), then inserts each line, its fields split at the delimiter ('|'
     * by default) and the null string ("" by default) read as NULL. The lines H2 refuses go back
     * to the client's rejected-data file, and why to its exceptions file (WriteFile). A CopyError
     * from the client fails the statement before any row is inserted.
     */
    private void copy(String sql) throws SQLException, IOException {
        Matcher m = COPY.matcher(sql);
        if (!m.matches()) {
            throw new SQLException("Syntax error in COPY statement", "42601");
        }
        String table = m.group(1);
        String columns = m.group(2);
        String delimiter = copyOption(m.group(4), "delimiter", "|");
        String nullString = copyOption(m.group(4), "null", "");
        String rejectedPath = copyOption(m.group(4), "rejected\\s+data", "");
        String exceptionsPath = copyOption(m.group(4), "exceptions", "");
        List<String> files = new ArrayList<>();
        for (Matcher f = LITERAL.matcher(m.group(3)); f.find(); ) {
            files.add(f.group(1).replace("''", "'"));
        }
        int count;
        try (PreparedStatement ps = m_conn.prepareStatement("SELECT " + (columns == null ? "*" : columns) + " FROM " + table)) {
            count = ps.getMetaData().getColumnCount();
        }

        Msg verify = new Msg('F').i16(files.size());
        for (String f : files) {
            verify.str(f);
        }
        verify.str(rejectedPath).str(exceptionsPath).send();
        flush();
        copyBody(m_in.read(), 'F'); // VerifiedFiles: names and sizes, not needed here
        Msg copyIn = new Msg('G').i8(0).i16(count);
        for (int i = 0; i < count; i++) {
            copyIn.i16(0);
        }
        copyIn.send();
        List<String> lines = new ArrayList<>();
        for (String f : files) {
            new Msg('H').str(f).send();
            flush();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int type;
            while ((type = m_in.read()) == 'd') {
                content.write(copyBody(type, 'd'));
            }
            copyBody(type, 'j');
            new Msg('J').send();
            content.toString(StandardCharsets.UTF_8).lines().forEach(lines::add);
        }

        ByteArrayOutputStream rejected = new ByteArrayOutputStream();
        ByteArrayOutputStream reasons = new ByteArrayOutputStream();
        String insert = "INSERT INTO " + table + (columns == null ? "" : " (" + columns + ")")
                + " VALUES (" + "?, ".repeat(count - 1) + "?)";
        int row = 0, loaded = 0;
        try (PreparedStatement ins = m_conn.prepareStatement(insert)) {
            for (String line : lines) {
                row++;
                String[] fields = line.split(Pattern.quote(delimiter), -1);
                try {
                    if (fields.length != count) {
                        throw new SQLException(fields.length + " fields for " + count + " columns", "22P04");
                    }
                    for (int i = 0; i < count; i++) {
                        ins.setString(i + 1, fields[i].equals(nullString) ? null : fields[i]);
                    }
                    ins.executeUpdate();
                    loaded++;
                } catch (SQLException e) {
                    rejected.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    reasons.write(("Row " + row + ": " + text(e) + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            afterWork(ins);
        }
        writeFile(rejectedPath, rejected);
        writeFile(exceptionsPath, reasons);
        complete("COPY " + loaded);
    }

    /** The quoted value of a COPY option (e.g. DELIMITER [AS] '|'), or def when it is absent. */
    private static String copyOption(String options, String name, String def) {
        Matcher m = Pattern.compile("(?is)\\b" + name + "\\s+(?:as\\s+)?" + LITERAL.pattern()).matcher(options);
        return m.find() ? m.group(1).replace("''", "'") : def;
    }

    /** The body of a client message read during COPY; CopyError or another type fails the COPY. */
    private byte[] copyBody(int type, int expected) throws SQLException, IOException {
        byte[] body = new byte[m_in.readInt() - 4];
        m_in.readFully(body);
        if (type == 'S' || type == 'H') {
            // sent after a prepared COPY's Execute, before the client saw the COPY's requests
            m_syncInCopy |= type == 'S';
            return copyBody(m_in.read(), expected);
        }
        if (type == 'e') {
            throw new SQLException("COPY aborted by the client: " + cstr(ByteBuffer.wrap(body)), "57014");
        } else if (type != expected) {
            throw new SQLException("Unexpected message type " + (char) type + " in COPY", "08P01");
        }
        return body;
    }

    /** WriteFile: content for a client file; nothing when there is no file or no content. */
    private void writeFile(String path, ByteArrayOutputStream content) throws IOException {
        if (!path.isEmpty() && content.size() > 0) {
            new Msg('O').str(path).i32(content.size()).raw(content.toByteArray()).send();
        }
    }

    // ---- session statements

    private static boolean isSessionStatement(String sql) {
        for (Pattern p : SESSION_STATEMENTS) {
            if (p.matcher(sql.trim()).matches()) {
                return true;
            }
        }
        return false;
    }

    /** Does a session statement on the session's H2 connection (or in the session's state). */
    private void sessionStatement(String sql, boolean simple) throws SQLException, IOException {
        String s = sql.trim();
        String tag = "SET";
        Matcher m;
        if ((m = AUTOCOMMIT.matcher(s)).matches()) {
            boolean on = m.group(1).equalsIgnoreCase("on");
            m_explicitTxn = false;
            m_conn.setAutoCommit(on);
            m_autoCommit = on;
            if (on) {
                endTransaction();
            }
            parameterStatus("auto_commit", on ? "on" : "off");
        } else if ((m = CHARACTERISTICS.matcher(s)).matches()) {
            Matcher level = ISOLATION.matcher(m.group(1));
            if (level.matches()) {
                m_conn.setTransactionIsolation(isolation(level.group(1)));
            }
            Matcher mode = READ_MODE.matcher(m.group(1));
            if (mode.matches()) {
                m_readOnly = mode.group(1).equalsIgnoreCase("only");
            }
        } else if ((m = LOCALE.matcher(s)).matches()) {
            parameterStatus("client_locale", m.group(1).replace("''", "'"));
        } else if ((m = TIMEZONE.matcher(s)).matches()) {
            String zone = m.group(1).replace("''", "'");
            try (PreparedStatement ps = m_conn.prepareStatement("SET TIME ZONE ?")) {
                ps.setString(1, zone);
                ps.execute();
            }
            try {
                m_zone = ZoneId.of(zone);
            } catch (DateTimeException e) {
                // H2 took it; values keep the offsets H2 gives them
            }
            parameterStatus("timezone", zone);
        } else if ((m = SEARCH_PATH.matcher(s)).matches()) {
            List<String> schemas = new ArrayList<>();
            StringBuilder h2 = new StringBuilder("SET SCHEMA_SEARCH_PATH ");
            for (String part : m.group(1).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                String schema = identifier(part).toLowerCase(Locale.ROOT); // identifiers ignore case
                h2.append(schemas.isEmpty() ? "" : ", ").append(quote(schema));
                schemas.add(schema);
            }
            try (Statement st = m_conn.createStatement()) {
                st.execute(h2.toString());
                try {
                    // new objects go to the first schema of the path, when it exists
                    st.execute("SET SCHEMA " + quote(schemas.get(0)));
                } catch (SQLException e) {
                    // a schema that does not exist (yet) stays in the path only, with a notice
                    errorResponse('N', "NOTICE", "01000", "Schema \"" + schemas.get(0) + "\" does not exist", 0);
                }
            }
            m_searchPath = String.join(", ", schemas);
        } else if (SHOW_SEARCH_PATH.matcher(s).matches()) {
            ownQuery(simple, "SELECT CAST('search_path' AS VARCHAR) AS name, CAST(? AS VARCHAR) AS setting", m_searchPath);
            return;
        } else if ((m = MARS.matcher(s)).matches()) {
            m_mars = m.group(1).equalsIgnoreCase("on");
            parameterStatus("MARS", m.group(1).toLowerCase(Locale.ROOT));
        } else if ((m = CLIENT_LABEL.matcher(s)).matches()) {
            m_label = m.group(1).replace("''", "'");
            parameterStatus("client_label", m_label);
            ownQuery(simple, "SELECT CAST(? AS VARCHAR) AS set_client_label", "CLIENT_LABEL set to " + m_label);
            return;
        } else if (COMMIT.matcher(s).matches()) {
            m_conn.commit();
            endTransaction();
            tag = "COMMIT";
        } else if (ROLLBACK.matcher(s).matches()) {
            m_conn.rollback();
            endTransaction();
            tag = "ROLLBACK";
        } else if (BEGIN.matcher(s).matches()) {
            if (m_autoCommit && !m_explicitTxn) {
                m_conn.setAutoCommit(false);
                m_explicitTxn = true;
            }
            m_inTxn = true;
            tag = "BEGIN";
        } else if ((m = SAVEPOINT.matcher(s)).matches()) {
            String name = identifier(m.group(1));
            m_savepoints.put(name, m_conn.setSavepoint(name));
            m_inTxn |= !m_autoCommit || m_explicitTxn;
            tag = "SAVEPOINT";
        } else if ((m = ROLLBACK_TO.matcher(s)).matches()) {
            m_conn.rollback(find(m_savepoints, identifier(m.group(1)), "Savepoint", "3B001"));
            m_failed = false;
            tag = "ROLLBACK";
        } else if ((m = RELEASE.matcher(s)).matches()) {
            String name = identifier(m.group(1));
            m_conn.releaseSavepoint(find(m_savepoints, name, "Savepoint", "3B001"));
            m_savepoints.remove(name);
            tag = "RELEASE";
        }
        complete(tag);
    }

    private void endTransaction() throws SQLException {
        m_inTxn = false;
        m_failed = false;
        m_savepoints.clear();
        if (m_explicitTxn) {
            m_explicitTxn = false;
            m_conn.setAutoCommit(true);
        }
    }

    private static int isolation(String level) {
        switch (level.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")) {
            case "read uncommitted": return Connection.TRANSACTION_READ_UNCOMMITTED;
            case "read committed": return Connection.TRANSACTION_READ_COMMITTED;
            case "repeatable read": return Connection.TRANSACTION_REPEATABLE_READ;
            default: return Connection.TRANSACTION_SERIALIZABLE;
        }
    }

    /** "name" (quotes doubled inside) or name. */
    private static String identifier(String s) {
        s = s.trim();
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    // ---- SQL text helpers

    /** First keyword, upper-cased ("" when none). */
    static String firstWord(String sql) {
        Matcher m = FIRST_WORD.matcher(sql);
        return m.lookingAt() ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    /** CommandComplete tag of a statement that gave an update count. */
    static String tag(String sql, int count) {
        String word = firstWord(sql);
        switch (word) {
            case "INSERT":
                return "INSERT 0 " + count;
            case "UPDATE": case "DELETE": case "MERGE": case "SELECT":
                return word + " " + count;
            case "CREATE": case "DROP": case "ALTER": {
                Matcher m = FIRST_WORD.matcher(sql);
                m.lookingAt();
                for (String next : sql.substring(m.end()).trim().split("[\\s(]+")) {
                    String w = next.toUpperCase(Locale.ROOT);
                    if (!w.matches("OR|REPLACE|LOCAL|GLOBAL|TEMP|TEMPORARY|UNIQUE|CACHED|MEMORY|FORCE")) {
                        return word + " " + w;
                    }
                }
                return word;
            }
            default:
                return word;
        }
    }

    /** Splits a simple query at the semicolons outside quotes and comments; empty statements go. */
    static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || sql.startsWith("$$", i)) {
                // a doubled quote closes and reopens: the same text is kept
                String quote = c == '$' ? "$$" : String.valueOf(c);
                int close = sql.indexOf(quote, i + quote.length());
                int end = close < 0 ? sql.length() : close + quote.length();
                cur.append(sql, i, end);
                i = end - 1;
            } else if (sql.startsWith("--", i)) {
                int eol = sql.indexOf('\n', i);
                i = eol < 0 ? sql.length() : eol;
                cur.append(' ');
            } else if (sql.startsWith("/*", i)) {
                int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? sql.length() : close + 1;
                cur.append(' ');
            } else if (c == ';') {
                addStatement(out, cur);
            } else {
                cur.append(c);
            }
        }
        addStatement(out, cur);
        return out;
    }

    private static void addStatement(List<String> out, StringBuilder cur) {
        String s = cur.toString().trim();
        if (!s.isEmpty()) {
            out.add(s);
        }
        cur.setLength(0);
    }

    // ---- messages

    /** RowDescription, or NoData when cols is null. */
    private void rowDescription(Column[] cols) throws IOException {
        if (cols == null) {
            new Msg('n').send();
            return;
        }
        Msg t = new Msg('T').i16(cols.length);
        for (Column c : cols) {
            field(t, c);
        }
        t.send();
    }

    /** One RowDescription field; with complex types on, ARRAY and ROW carry their children. */
    private void field(Msg t, Column c) {
        boolean flat = c.isComplex() && !m_complexTypes;
        t.str(c.m_name).i32(0).i16(0).i32(flat ? Column.VARCHAR : c.m_code).i16(c.typlen()).i32(c.m_typmod).i16(c.m_format);
        if (c.isComplex() && m_complexTypes) {
            t.i16(c.m_children.size());
            for (Column child : c.m_children) {
                field(t, child);
            }
        }
    }

    private void complete(String tag) throws IOException {
        new Msg('C').str(tag).send();
    }

    private void parameterStatus(String name, String value) throws IOException {
        new Msg('S').str(name).str(value).send();
    }

    private void readyForQuery() throws IOException {
        new Msg('Z').i8(!m_inTxn ? 'I' : m_failed ? 'E' : 'T').send();
    }

    /** ErrorResponse for a failed statement; ROLLBACK severity when H2 rolled the transaction back. */
    private void error(Exception e) throws IOException {
        SQLException sql = e instanceof SQLException ? (SQLException) e : new SQLException(e.toString(), "XX000");
        String state = sql.getSQLState() == null ? "XX000" : sql.getSQLState();
        boolean rolledBack = state.startsWith("40");
        if (rolledBack) {
            try {
                endTransaction();
            } catch (SQLException ignored) {
                // the transaction is gone either way
            }
        } else {
            m_failed = m_inTxn;
        }
        errorResponse('E', rolledBack ? "ROLLBACK" : "ERROR", state, text(sql), sql.getErrorCode());
    }

    /** An H2 error's message without the statement and the version H2 appends. */
    private static String text(SQLException e) {
        String message = String.valueOf(e.getMessage());
        int cut = message.indexOf("; SQL statement:");
        return (cut > 0 ? message.substring(0, cut) : message).replaceFirst("\\s*\\[\\d+-\\d+\\]$", "");
    }

    /** ErrorResponse 'E' or NoticeResponse 'N': severity, SQLSTATE, message, vendor code. */
    private void errorResponse(char type, String severity, String state, String message, int code) throws IOException {
        new Msg(type).i8('S').str(severity).i8('C').str(state == null ? "XX000" : state)
                .i8('M').str(String.valueOf(message)).i8('V').str(String.valueOf(code)).i8(0).send();
    }

    private void flush() throws IOException {
        m_pending.writeTo(m_out);
        m_pending.reset();
        m_out.flush();
    }

    private static String cstr(ByteBuffer b) {
        int start = b.position();
        int end = start;
        while (end < b.limit() && b.get(end) != 0) {
            end++;
        }
        b.position(Math.min(end + 1, b.limit()));
        return new String(b.array(), start, end - start, StandardCharsets.UTF_8);
    }

    private static short[] shorts(ByteBuffer b) {
        short[] s = new short[b.getShort()];
        for (int i = 0; i < s.length; i++) {
            s[i] = b.getShort();
        }
        return s;
    }

    /** A backend message: type byte, Int32 length (counting itself), body. */
    private final class Msg {
        private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
        private final int m_type;

        Msg(int type) {
            m_type = type;
        }

        Msg i8(int v) { m_body.write(v); return this; }
        Msg i16(int v) { return i8(v >>> 8).i8(v); }
        Msg i32(int v) { return i16(v >>> 16).i16(v); }
        Msg raw(byte[] bytes) { m_body.write(bytes, 0, bytes.length); return this; }
        Msg str(String s) { return raw(s.getBytes(StandardCharsets.UTF_8)).i8(0); }

        void send() throws IOException {
            int len = m_body.size() + 4;
            m_pending.write(m_type);
            m_pending.write(len >>> 24);
            m_pending.write(len >>> 16);
            m_pending.write(len >>> 8);
            m_pending.write(len);
            m_body.writeTo(m_pending);
            if (m_pending.size() > 65536 && m_in.available() == 0) {
                flush();
            }
        }
    }
}
