package com.nortebex.dsi.core.utilities;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Case-insensitive map of key-value pairs of connection setting requests, whose string form is
 * suitable for logging. Values of password keys are always masked. Values of the default username
 * keys are masked unless hidden keys have been configured, in which case the configured hidden keys
 * are masked instead.
 */
public class ConnSettingRequestMap {

    // Default keys whose values are always hidden.
    private static final Set<String> s_defaultPasswordKeys;
    // Default keys for usernames, hidden unless overridden.
    private static final Set<String> s_defaultUsernameKeys;
    /**
     * Shown in place of hidden values in toString, so secrets never reach logs.
     */
    private static final Variant s_dummyValue;
    // Populate the above sets.
    static {
        s_defaultPasswordKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        s_defaultPasswordKeys.add("pwd");
        s_defaultPasswordKeys.add("pass");
        s_defaultPasswordKeys.add("password");
        s_defaultUsernameKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        s_defaultUsernameKeys.add("u_id");
        s_defaultUsernameKeys.add("uid");
        s_defaultUsernameKeys.add("user");
        s_defaultUsernameKeys.add("user_name");
        s_defaultUsernameKeys.add("username");

        // A static initializer cannot throw checked exceptions, so any failure here becomes a
        // RuntimeException and the class fails to load.
        try {
            s_dummyValue = new Variant(0, "****");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Case-insensitive ordering makes "PWD" and "pwd" the same key; a later put replaces the value
     * and keeps the first spelling of the key.
     */
    private final TreeMap<String, Variant> m_map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> m_hiddenKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // Cached string representation.
    private String m_stringRepr = null;
    // Signals whether the hidden keys have been set by the backend or are still defaults.
    private boolean m_defaultHiddenKeysOverridden = false;

    public boolean containsKey(String key) {
        return m_map.containsKey(key);
    }

    public Iterator<String> getKeysIterator() {
        return m_map.keySet().iterator();
    }

    public Variant getProperty(String key) {
        return m_map.get(key);
    }

    public void setProperty(String key, Variant value) {
        // Null keys or values are rejected here, since a case-insensitive TreeMap cannot compare a
        // null key.
        m_map.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
        m_stringRepr = null;
    }

    /**
     * Add a key to the set of keys to be kept hidden. Keys are matched case-insensitively.
     * Keys added previously are kept. Once hidden keys are configured, they replace the default
     * username keys; password keys stay hidden.
     *
     * @param key The key to hide.
     * @return this since this is a builder.
     */
    public ConnSettingRequestMap addHiddenKey(String key) {
        m_hiddenKeys.add(Objects.requireNonNull(key));
        // Set even when the key was already present; from then on the default username keys are no
        // longer masked.
        m_defaultHiddenKeysOverridden = true;
        m_stringRepr = null;
        return this;
    }

    /**
     * Replace the set of keys to be kept hidden with the given keys. Keys are matched
     * case-insensitively. The given keys replace the default username keys; password keys stay hidden.
     *
     * @param keys The keys to hide.
     * @return this since this is a builder.
     */
    public ConnSettingRequestMap setHiddenKey(String... keys) {
        Objects.requireNonNull(keys);
        m_hiddenKeys.clear();
        // Passing no keys leaves the set empty but still marks it overridden, so usernames show
        // unmasked and only password keys stay masked.
        m_hiddenKeys.addAll(Arrays.asList(keys));
        m_defaultHiddenKeysOverridden = true;
        m_stringRepr = null;
        return this;
    }

    @Override
    public String toString() {
        if (m_stringRepr == null) {
            constructStringRepr();
        }
        return m_stringRepr;
    }

    // Check if the key names a password or another hidden setting.
    private boolean isHiddenKey(String key) {
        // Password keys are always masked; the second set is the configured keys once overridden,
        // otherwise the default username keys.
        return s_defaultPasswordKeys.contains(key) || (m_defaultHiddenKeysOverridden ? m_hiddenKeys : s_defaultUsernameKeys).contains(key);
    }

    private void constructStringRepr() {
        // Masks a copy so the real values in m_map are left unchanged.
        Map<String, Variant> m = (Map<String, Variant>) m_map.clone();
        m.replaceAll((k, v) -> isHiddenKey(k) ? s_dummyValue : v);
        m_stringRepr = m.toString();
    }

}
