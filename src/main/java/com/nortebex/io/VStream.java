package com.nortebex.io;

import com.nortebex.core.AddressElement;
import com.nortebex.core.AddressList;
import com.nortebex.core.VConnection;
import com.nortebex.core.VConnectionPropertyValue;
import com.nortebex.security.CustomKeystoreSSLSocketFactory;
import com.nortebex.support.LogUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket to the server and its byte-level reads and writes (big-endian integers,
 * NUL-terminated UTF-8 strings). Writes are buffered until flush. Reads are unbuffered until
 * setupSocketBuffers, so that nothing past the SSLRequest or LoadBalance reply is read before
 * TLS starts.
 */
public class VStream {
    private final VConnection m_conn;
    private Socket m_socket;
    private String m_host;
    private int m_port;
    private PushbackInputStream m_in;
    private OutputStream m_out;

    /**
     * Connects to the next usable address of the connection's AddressList, trying the following
     * ones when a connect fails (each failure is reported to the list). A stream of a connected
     * session (a cancel) tries the session's address first.
     *
     * @throws IOException when no address can be connected.
     */
    public VStream(VConnection conn) throws IOException {
        m_conn = conn;
        AddressList addresses = conn.getAddressList();
        // For an open connection, such as a cancel, the list goes back to the connected address
        // first. A closed one keeps the list's own order.
        if (!conn.isClosed()) {
            addresses.reuseConnected();
        }
        IOException lastFailure = null;
        AddressElement elem;
        while ((elem = addresses.getNext()) != null) {
            Socket socket = null;
            try {
                // A resolved address is used as is. Otherwise the name is looked up now, and a
                // failed lookup is an IOException that moves on to the next address.
                InetAddress addr = elem.getInetAddr() != null ? elem.getInetAddr() : InetAddress.getByName(elem.getIPAddrStr());
                socket = createSocketFactory().createSocket();
                // The login timeout is converted from seconds to milliseconds, and 0 means the
                // connect has no limit.
                socket.connect(new InetSocketAddress(addr, elem.getPort()), conn.getLoginNetworkTimeout() * 1000);
                // Passed straight to setSoTimeout, which takes milliseconds, and 0 means reads
                // block forever.
                socket.setSoTimeout(conn.getNetworkTimeout());
                // Nagle's algorithm is turned off so that small request messages are not held back
                // waiting for acknowledgements.
                socket.setTcpNoDelay(true);
                m_socket = socket;
                m_host = elem.getIPAddrStr();
                m_port = elem.getPort();
                // Unbuffered with a one-byte pushback, because peekNextChar must unread and no
                // byte past the SSL or load-balance reply may be read before TLS.
                m_in = new PushbackInputStream(socket.getInputStream(), 1);
                m_out = new BufferedOutputStream(socket.getOutputStream());
                // Reported only after the connect, timeouts and streams have all succeeded.
                addresses.reportConnected(elem);
                LogUtilities.logInfo("Connected to " + m_host + " (" + addr.getHostAddress() + "):" + m_port, conn.getConnectionLog());
                return;
            } catch (IOException e) {
                LogUtilities.logWarning("Failed to connect to " + elem.getIPAddrStr() + ":" + elem.getPort() + ": " + e.getLocalizedMessage(), conn.getConnectionLog());
                lastFailure = e;
                // Only an address that was already resolved is reported as a socket failure.
                if (elem.getInetAddr() != null) {
                    addresses.reportSocketFailure(elem);
                }
                // The socket can exist without being connected, and closing it frees it before the
                // next address is tried.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // The connect already failed.
                    }
                }
            }
        }
        // The last connect error is rethrown, and an empty list gets its own IOException.
        throw lastFailure != null ? lastFailure : new IOException("No server address left to connect to");
    }

    private SocketFactory createSocketFactory() throws IOException {
        String name = m_conn.getSocketFactoryName();
        if (name == null || name.isEmpty()) {
            return SocketFactory.getDefault();
        }
        // A non-empty name is loaded by reflection and needs a callable no-argument constructor.
        return (SocketFactory) newInstance(name);
    }

    private static Object newInstance(String className) throws IOException {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("Cannot instantiate " + className + ": " + e, e);
        }
    }

    public VConnection getConnection() {
        return m_conn;
    }

    /**
     * Layers TLS over the connected socket (the sslsocketfactoryname class if set, else the key
     * and trust stores of the connection) and runs the handshake; in verify-full mode the
     * hostnameverifier class must accept the host.
     */
    public void switchToTLS() throws IOException {
        String factoryName = m_conn.getSSLSocketFactoryName();
        SSLSocketFactory factory = (factoryName == null || factoryName.isEmpty())
                ? new CustomKeystoreSSLSocketFactory(m_conn.getKeyStoreResolver(), m_conn.getTrustStoreResolver(), m_conn.getTLSMode())
                : (SSLSocketFactory) newInstance(factoryName);
        // Anything still buffered goes out in plain text before the handshake, because the old
        // output stream is replaced below.
        m_out.flush();
        // autoClose is true, so closing the TLS socket also closes the plain socket under it.
        SSLSocket ssl = (SSLSocket) factory.createSocket(m_socket, m_host, m_port, true);
        ssl.startHandshake();
        // The name is checked after the handshake, against m_host as given by the address list,
        // with the HostnameVerifier class named by the connection.
        if (m_conn.getTLSMode().verifyPeerName()) {
            HostnameVerifier verifier = (HostnameVerifier) newInstance(m_conn.getHostnameVerifier());
            if (!verifier.verify(m_host, ssl.getSession())) {
                ssl.close();
                throw new IOException("The server certificate does not match the host name " + m_host);
            }
        }
        // All later reads and writes go through TLS, and the streams stay unbuffered until
        // setupSocketBuffers.
        m_socket = ssl;
        m_in = new PushbackInputStream(ssl.getInputStream(), 1);
        m_out = new BufferedOutputStream(ssl.getOutputStream());
        LogUtilities.logInfo("TLS enabled: " + ssl.getSession().getProtocol() + " " + ssl.getSession().getCipherSuite(), m_conn.getConnectionLog());
    }

    /** Buffers reads and writes with the connection's network buffer size. */
    public void setupSocketBuffers() throws IOException {
        // A configured size of 0 or below falls back to the default.
        int size = m_conn.getNetworkBufferSize() > 0 ? m_conn.getNetworkBufferSize() : VConnectionPropertyValue.DEFAULT_NETWORK_BUFFER_SIZE;
        // Call only when no byte is pushed back and output is flushed, because both old streams
        // are dropped here.
        m_out.flush();
        m_in = new PushbackInputStream(new BufferedInputStream(m_socket.getInputStream(), size), 1);
        m_out = new BufferedOutputStream(m_socket.getOutputStream(), size);
    }

    /** The read timeout in milliseconds; 0 waits forever. */
    public void setNetworkTimeout(int timeout) throws IOException {
        m_socket.setSoTimeout(timeout);
    }

    public void flush() throws IOException {
        m_out.flush();
    }

    public void close() throws IOException {
        m_socket.close();
    }

    /** Bytes readable without blocking; 0 on error. */
    public int available() {
        try {
            // A read error reports 0, so callers never see an exception from this method.
            return m_in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The next byte, left unread. */
    public int peekNextChar() throws IOException {
        // ReceiveChar throws at end of stream, so the byte unread here is always a real one and
        // fits the one-byte pushback.
        int c = ReceiveChar();
        m_in.unread(c);
        return c;
    }

    public int ReceiveChar() throws IOException {
        int c = m_in.read();
        // -1 at end of stream becomes EOFException, so callers never mistake it for a 0xFF byte or
        // a NUL.
        if (c < 0) {
            throw new EOFException("The server closed the connection");
        }
        return c;
    }

    /** A signed big-endian integer of nBytes (1 to 8) bytes, narrowed to int. */
    public int ReceiveIntegerR(int nBytes) throws IOException {
        long v = 0;
        for (int i = 0; i < nBytes; i++) {
            // Each byte is 0 to 255, so OR-ing it in after the shift adds no sign bits.
            v = (v << 8) | ReceiveChar();
        }
        // Shifting left and then arithmetically right sign-extends from the top received bit. With
        // nBytes 2, bytes FF FE give -2, and with nBytes 4, bytes 00 00 01 00 give 256. Callers
        // mask for unsigned values.
        int unused = 64 - 8 * nBytes;
        return (int) ((v << unused) >> unused);
    }

    /** A big-endian Int64. */
    public long ReceiveInteger8() throws IOException {
        long v = 0;
        // Eight bytes fill the long, so no sign extension is needed.
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | ReceiveChar();
        }
        return v;
    }

    /** A NUL-terminated UTF-8 string. */
    public String ReceiveString() throws IOException {
        // The bytes are gathered first and decoded once, so multi-byte UTF-8 characters are never
        // split.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        // The terminating NUL is consumed but not kept.
        while ((c = ReceiveChar()) != 0) {
            bytes.write(c);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Reads exactly len bytes into buf at off. */
    public void Receive(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            // A read may return fewer than len bytes, so the loop repeats until all of them
            // arrive.
            int n = m_in.read(buf, off, len);
            if (n < 0) {
                throw new EOFException("The server closed the connection");
            }
            off += n;
            len -= n;
        }
    }

    /** Reads and drops n bytes. */
    public void skip(long n) throws IOException {
        // The buffer is at most 8192 bytes however large n is. When n is 0, an empty buffer is
        // allocated and nothing is read.
        byte[] buf = new byte[(int) Math.min(n, 8192)];
        while (n > 0) {
            int len = (int) Math.min(n, buf.length);
            Receive(buf, 0, len);
            n -= len;
        }
    }

    /** Writes the low byte of c. */
    public void SendChar(int c) throws IOException {
        m_out.write(c);
    }

    public void SendInteger2(int v) throws IOException {
        // write keeps only the low 8 bits of its argument, so no masking is needed, and 0x1234
        // sends 12 then 34.
        m_out.write(v >>> 8);
        m_out.write(v);
    }

    public void SendInteger4(int v) throws IOException {
        // Big-endian order, high byte first, and each write drops everything but the low 8 bits of
        // its shift.
        m_out.write(v >>> 24);
        m_out.write(v >>> 16);
        m_out.write(v >>> 8);
        m_out.write(v);
    }

    public void SendInteger8(long v) throws IOException {
        // The high 32 bits go first and the low 32 bits second, which keeps big-endian order.
        SendInteger4((int) (v >>> 32));
        SendInteger4((int) v);
    }

    public void Send(byte[] buf) throws IOException {
        m_out.write(buf);
    }

    public void Send(byte[] buf, int off, int len) throws IOException {
        m_out.write(buf, off, len);
    }

    /** The bytes followed by a NUL. */
    public void SendString(byte[] utf8) throws IOException {
        // The bytes must not contain a NUL, because the server would end the string at the first
        // one.
        m_out.write(utf8);
        m_out.write(0);
    }
}
