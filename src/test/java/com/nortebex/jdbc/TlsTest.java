package com.nortebex.jdbc;

import com.nortebex.security.CustomKeystoreSSLSocketFactory;
import com.nortebex.security.KeyStoreResolver;
import com.nortebex.security.TLSMode;
import com.nortebex.security.TrustStoreResolver;
import com.nortebex.stubs.StandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class TlsTest {
    /**
     * One password serves every store and key entry, matching the -storepass and -keypass that
     * keytool adds.
     */
    private static final String PW = "changeit";
    @TempDir
    static Path s_dir;
    /** Certificate for 127.0.0.1; asks for a client certificate. */
    private static StandInServer s_server;
    /** A trusted certificate without SAN whose most specific CN is localhost. */
    private static StandInServer s_otherHost;

    /** Keys and certificates made at run time: server.p12, client.p12, trust.p12 (both certificates). */
    @BeforeAll
    static void start() throws Exception {
        keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=standin", "-ext", "SAN=ip:127.0.0.1", "-keystore", "server.p12");
        keytool("-genkeypair", "-alias", "client", "-keyalg", "EC", "-dname", "CN=localhost, OU=x, CN=otherhost", "-keystore", "client.p12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty PKCS12 store.
        trust.load(null, null);
        for (String name : new String[] {"server", "client"}) {
            // trust.p12 receives both generated certificates, so either server's certificate is
            // trusted.
            trust.setCertificateEntry(name, KeyStore.getInstance(new File(file(name + ".p12")), PW.toCharArray()).getCertificate(name));
        }
        try (OutputStream out = new FileOutputStream(file("trust.p12"))) {
            trust.store(out, PW.toCharArray());
        }
        s_server = new StandInServer().addUser("dbadmin", "secret", "sha512").tls(file("server.p12"), file("trust.p12"), PW).start(0);
        // The second server presents client.p12 and is given no trust store.
        s_otherHost = new StandInServer().addUser("dbadmin", "secret", "sha512").tls(file("client.p12"), null, PW).start(0);
    }

    @AfterAll
    static void stop() {
        s_server.close();
        s_otherHost.close();
    }

    /** An sslsocketfactoryname class: the client certificate and trust.p12. */
    public static class StoresFactory extends CustomKeystoreSSLSocketFactory {
        public StoresFactory() throws IOException {
            // The factory loads client.p12 and trust.p12 itself and uses VERIFY_CA.
            super(new KeyStoreResolver(file("client.p12"), PW, null), new TrustStoreResolver(file("trust.p12"), PW, null), TLSMode.VERIFY_CA);
        }
    }

    private static void keytool(String... args) throws Exception {
        // keytool is taken from the running JDK's java.home.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(List.of("-storepass", PW, "-keypass", PW));
        // Running in the temporary directory makes the relative store names land there. Merging
        // stderr puts all output in one stream.
        Process p = new ProcessBuilder(cmd).directory(s_dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The keytool output becomes the failure message when the exit code is not 0.
        assertEquals(0, p.waitFor(), out);
    }

    private static String file(String name) {
        return s_dir.resolve(name).toString();
    }

    /**
     * A store name starting with "key" maps to client.p12 and any other name to trust.p12. Each
     * adds <store>path and <store>password properties.
     */
    private static Connection connect(StandInServer server, String mode, String... stores) throws SQLException {
        List<String> props = new ArrayList<>(List.of("tlsmode", mode));
        for (String store : stores) {
            props.addAll(List.of(store + "path", file(store.startsWith("key") ? "client.p12" : "trust.p12"), store + "password", PW));
        }
        return StandIn.connect(server.getPort(), props.toArray(new String[0]));
    }

    @Test
    void encryptedConnectionsWithClientCertificate() throws SQLException {
        // All three modes pass, because trust.p12 holds the server's certificate and its SAN
        // matches 127.0.0.1.
        for (String mode : new String[] {"require", "verify-ca", "verify-full"}) {
            try (Connection conn = connect(s_server, mode, "keystore", "truststore");
                 ResultSet rs = conn.createStatement().executeQuery("select 7")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
        }
        // The ssl flag is used instead of tlsmode.
        try (Connection conn = StandIn.connect(s_server.getPort(), "ssl", "true", "keystorepath", file("client.p12"),
                "keystorepassword", PW, "truststorepath", file("trust.p12"), "truststorepassword", PW)) {
            assertTrue(conn.isValid(5));
        }
        // the named factory brings its own stores; the key store options are ignored
        try (Connection conn = StandIn.connect(s_server.getPort(), "tlsmode", "verify-full", "keystorepath", file("none.p12"),
                "sslsocketfactoryname", StoresFactory.class.getName())) {
            assertTrue(conn.isValid(5));
        }
    }

    @Test
    void dataSourceVerifyFull() throws SQLException {
        DataSource ds = new DataSource();
        ds.setHost("127.0.0.1");
        ds.setPort(s_server.getPort());
        ds.setDatabase("testdb");
        ds.setTLSMode("verify-full");
        ds.setKeyStorePath(file("client.p12"));
        ds.setKeyStorePassword(PW);
        ds.setTrustStorePath(file("trust.p12"));
        ds.setTrustStorePassword(PW);
        assertEquals("verify-full", ds.getTLSMode());
        // Setting a TLS mode alone makes isSslEnabled report true.
        assertTrue(ds.isSslEnabled());
        // The user and password are passed to getConnection, not set on the data source.
        try (Connection conn = ds.getConnection("dbadmin", "secret")) {
            assertTrue(conn.isValid(5));
        }
    }

    @Test
    void certificateNameAndServerChecks() throws SQLException {
        // the JVM's default trust does not know the server's certificate
        assertThrows(SQLException.class, () -> connect(s_server, "verify-ca", "keystore"));
        // the server asks for a client certificate
        assertThrows(SQLException.class, () -> connect(s_server, "require", "truststore"));
        // trusted, but issued to another host: only verify-full refuses it
        connect(s_otherHost, "verify-ca", "truststore").close();
        assertThrows(SQLException.class, () -> connect(s_otherHost, "verify-full", "truststore"));
        // a host name is checked against the most specific CN
        Properties props = new Properties();
        props.putAll(Map.of("user", "dbadmin", "password", "secret", "tlsmode", "verify-full",
                "truststorepath", file("trust.p12"), "truststorepassword", PW));
        // Putting localhost in the URL lets verify-full accept the same server through its most
        // specific CN.
        DriverManager.getConnection(StandIn.url(s_otherHost.getPort()).replace("127.0.0.1", "localhost"), props).close();
        // a server without TLS: require fails, prefer goes on in plain text
        assertThrows(SQLException.class, () -> StandIn.connect("tlsmode", "require"));
        try (Connection conn = StandIn.connect("tlsmode", "prefer")) {
            assertTrue(conn.isValid(5));
        }
    }
}
