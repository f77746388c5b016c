/*
 * Builds the KeyStore that a TLS setup reads the client certificate from. Give it a path and
 * password, or let it read them from system properties, then call getKeyStore; a non-empty path is
 * read from disk on each call.
 */
package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogUtilities;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The key store holding the client's TLS certificate: the given file, else the
 * javax.net.ssl.keyStore system property, else an empty store (no client certificate).
 */
public class KeyStoreResolver {
    public String path;
    public String password;
    private final DSILogger m_log;

    public KeyStoreResolver(DSILogger log) {
        // An unset property becomes an empty string, which getKeyStore takes to mean no key store.
        this(System.getProperty("javax.net.ssl.keyStore", ""), System.getProperty("javax.net.ssl.keyStorePassword", ""), log);
    }

    public KeyStoreResolver(String path, String password, DSILogger log) {
        this.path = path == null ? "" : path;
        this.password = password == null ? "" : password;
        m_log = log;
    }

    public KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        if (path.isEmpty()) {
            KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream sets up a store with no entries; a KeyStore that was
            // never loaded throws when it is used.
            empty.load(null, null);
            return empty;
        }
        LogUtilities.logInfo("Loading key store " + path, m_log);
        return KeyStore.getInstance(new File(path), password.toCharArray());
    }
}
