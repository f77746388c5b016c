package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogUtilities;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The trust store for server certificates: the given file, else the javax.net.ssl.trustStore
 * system property, else null, which TrustManagerFactory.init takes as the JRE's default trust.
 */
public class TrustStoreResolver {
    public String path;
    public String password;
    private final DSILogger m_log;

    public TrustStoreResolver(DSILogger log) {
        this(System.getProperty("javax.net.ssl.trustStore", ""), System.getProperty("javax.net.ssl.trustStorePassword", ""), log);
    }

    public TrustStoreResolver(String path, String password, DSILogger log) {
        this.path = path == null ? "" : path;
        this.password = password == null ? "" : password;
        m_log = log;
    }

    public KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        if (path.isEmpty()) {
            // Returns null, not an empty store: an empty trust store would trust no server at all.
            return null;
        }
        LogUtilities.logInfo("Loading trust store " + path, m_log);
        // An empty password is passed as null, which KeyStore takes as having no password for its
        // integrity check.
        return KeyStore.getInstance(new File(path), password.isEmpty() ? null : password.toCharArray());
    }
}
