/*
 * Collects the settings reported back for a connection request, keyed case-insensitively, with
 * keys iterated in case-insensitive sorted order.
 */
package com.nortebex.dsi.core.utilities;

import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Case-insensitive map from setting name to ConnectionSetting, filled by
 * DSIConnection.updateConnectionSettings; the counterpart of ConnSettingRequestMap.
 */
public class ConnSettingResponseMap {
    private final TreeMap<String, ConnectionSetting> m_map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Iterator<String> getKeysIterator() {
        return m_map.keySet().iterator();
    }

    public ConnectionSetting getProperty(String key) {
        return m_map.get(key);
    }

    public void setProperty(String key, ConnectionSetting setting) {
        // A null key or setting throws NullPointerException; a key differing only in case, such as
        // "user" after "User", replaces the earlier setting under the first spelling.
        m_map.put(Objects.requireNonNull(key), Objects.requireNonNull(setting));
    }
}
