/*
 * Builds a TLS 1.2 socket factory from a client key store and a trust store, choosing how server
 * certificates are checked from the given TLSMode. All the setup happens once in the constructor,
 * and any failure there surfaces as an IOException. Every socket and cipher-suite call is then
 * forwarded unchanged to the factory of the resulting SSLContext.
 */
package com.nortebex.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomKeystoreSSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

  /**
   * Assigned only by the constructor; each override below forwards to it.
   */
  final javax.net.ssl.SSLSocketFactory factory;

  /**
   * The check methods are empty and never throw, so any client or server chain is accepted, and no
   * issuers are advertised.
   */
  public static class NonValidatingTM implements X509TrustManager {
    public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
    public void checkClientTrusted( X509Certificate[] certs, String authType ) {}
    public void checkServerTrusted( X509Certificate[] certs, String authType ) {}
  }

  public CustomKeystoreSSLSocketFactory(KeyStoreResolver resolver,
                                        TrustStoreResolver trustServer,
                                        TLSMode tlsMode) throws IOException {
    try {
      /* Load our selected KeyStore from the provided KeyStoreResolver. (It's okay if the KeyStore is empty; the
       * user has just opted not to present a client SSL cert)
       */
      KeyStore keyStore = resolver.getKeyStore();
      //Init with the default key manager algorithm
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // A null resolver password throws NullPointerException here, which the catch below rewraps
      // as IOException.
      keyManagerFactory.init( keyStore, resolver.password.toCharArray() );

      // Load the trust keystore; its trust managers are only used when the mode verifies certificates.
      KeyStore trustStore = trustServer.getKeyStore();

      TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());
      // The trust store is loaded and initialised in every mode, so a bad trust store makes
      // construction fail even when its managers go unused.
      tmf.init(trustStore);

      //Init an SSLContext
      SSLContext ctx = SSLContext.getInstance("TLSv1.2");
      // VERIFY_CA and VERIFY_FULL use the trust managers from tmf, while DISABLE, PREFER and
      // REQUIRE get one NonValidatingTM; the null argument leaves the random source to the
      // default.
      ctx.init(keyManagerFactory.getKeyManagers(), tlsMode.verifyCertificate() ? tmf.getTrustManagers() : new TrustManager[] { new NonValidatingTM() }, null);
      this.factory = ctx.getSocketFactory();
    }
    catch (Exception ex) {
      // The cause's message is appended and the cause itself kept, so the original failure stays
      // visible to callers.
      throw new IOException("Failed to create an SSLSocketFactory when setting up TLS: " + ex.getMessage(), ex);
    }
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return this.factory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return this.factory.getSupportedCipherSuites();
  }

  /**
   * Layers TLS over an already connected socket; autoClose decides whether closing the TLS socket
   * also closes s.
   */
  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return this.factory.createSocket(s, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return this.factory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
    return this.factory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return this.factory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return this.factory.createSocket(address, port, localAddress, localPort);
  }
}
