/*
 * Checks that the certificate the server presented in the TLS session was issued for the host the
 * driver connected to. verify reads the first certificate of the peer chain and sorts its subject
 * alternative names into a DNS list and an IP list. It then picks a test by the form of the host
 * string: address equality for an IP literal, or a case-insensitive name match with commonName as
 * the fallback. Each listed exception makes the check return false rather than throw.
 */
package com.nortebex.security;

import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The default host name check for tlsmode=verify-full: an IP address must match an IP entry of
 * the server certificate's subject alternative names; a host name must match a DNS entry (a
 * leading "*." matches one label), or the subject CN when the certificate has no DNS entries.
 */
public class VerticaHostnameVerifier implements HostnameVerifier {
    /**
     * These are the X.509 GeneralName tags for dNSName and iPAddress; other kinds of name are
     * skipped.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certs = session.getPeerCertificates();
            // Only the leaf certificate is matched against the host; the rest of the chain is left
            // to the trust manager.
            if (certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
                return false;
            }
            X509Certificate cert = (X509Certificate) certs[0];
            List<String> dnsNames = new ArrayList<>();
            List<String> ipNames = new ArrayList<>();
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    // Each entry is a list whose first element is the Integer tag and whose
                    // second, for these two kinds, is the name as a String.
                    int kind = (Integer) san.get(0);
                    if (kind == SAN_DNS) {
                        dnsNames.add((String) san.get(1));
                    } else if (kind == SAN_IP) {
                        ipNames.add((String) san.get(1));
                    }
                }
            }

            // An IP host is checked only against IP entries, never against DNS names or the CN.
            if (isIpLiteral(host)) {
                InetAddress hostAddr = InetAddress.getByName(host);
                for (String ip : ipNames) {
                    // Comparing InetAddress objects rather than strings lets "::1" match
                    // "0:0:0:0:0:0:0:1".
                    if (InetAddress.getByName(ip).equals(hostAddr)) {
                        return true;
                    }
                }
                return false;
            }

            // The CN is consulted only when the certificate lists no DNS names at all.
            if (dnsNames.isEmpty()) {
                String cn = commonName(cert);
                return cn != null && matches(host, cn);
            }
            for (String name : dnsNames) {
                if (matches(host, name)) {
                    return true;
                }
            }
            return false;
        } catch (SSLPeerUnverifiedException | java.security.cert.CertificateParsingException
                | java.net.UnknownHostException | InvalidNameException e) {
            return false;
        }
    }

    private static boolean isIpLiteral(String host) {
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    private static boolean matches(String host, String pattern) {
        String h = host.toLowerCase(Locale.ROOT);
        String p = pattern.toLowerCase(Locale.ROOT);
        // A wildcard covers exactly one label. "*.example.com" matches "db.example.com" because
        // ".example.com" equals the pattern without its star. It does not match "a.b.example.com"
        // (".b.example.com") or "example.com" (".com"). The test dot > 0 rejects a host that
        // starts with a dot.
        if (p.startsWith("*.")) {
            int dot = h.indexOf('.');
            return dot > 0 && h.substring(dot).equals(p.substring(1));
        }
        return h.equals(p);
    }

    /** The most specific CN: getRdns() lists the name's leftmost RDN last. */
    private static String commonName(X509Certificate cert) throws InvalidNameException {
        String cn = null;
        for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                cn = rdn.getValue().toString();
            }
        }
        return cn;
    }
}
