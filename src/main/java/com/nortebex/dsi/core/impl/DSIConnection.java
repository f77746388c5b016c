package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.AttributeDataMap;
import com.nortebex.dsi.core.utilities.ClientInfoData;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.ConnectionSetting;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.BadAttrValException;
import com.nortebex.dsi.exceptions.BadAuthException;
import com.nortebex.dsi.exceptions.BadPropertyKeyException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.Warning;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the driver's connection: keeps the connection properties (by id), the client info
 * properties, the warning and transaction listeners, and reads connection settings from the
 * request map.
 */
public abstract class DSIConnection implements IConnection {
    /** The client info properties the connection knows, by name. */
    protected Map<String, ClientInfoData> m_clientInfoProperties = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Told when the server ends a transaction on its own; set by the JDBC layer. */
    protected ITransactionStateListener m_transactionListener;

    /**
     * Keyed by integer property id.
     */
    private final AttributeDataMap m_properties = new AttributeDataMap();
    /**
     * ConcurrentHashMap takes no null values, so a null value is turned into a removal; a null
     * name throws NullPointerException.
     */
    private final Map<String, String> m_clientInfoValues = new ConcurrentHashMap<>();
    /** Warnings posted before a listener is set (while connecting), handed to the first one. */
    private final List<Warning> m_keptWarnings = Collections.synchronizedList(new ArrayList<>());
    /**
     * setWarningListener(null) restores this same instance, which only adds to m_keptWarnings.
     */
    private final IWarningListener m_keepingListener = m_keptWarnings::add;
    /**
     * Volatile because getWarningListener reads it without a lock.
     */
    private volatile IWarningListener m_warningListener = m_keepingListener;

    /**
     * Registers the client info property CLIENTUSER, which is kept on the client only.
     * @param env the environment that makes this connection
     */
    protected DSIConnection(DSIEnvironment env) {
        // Only the descriptions are kept here; the values live in m_clientInfoValues, where
        // setClientInfoProperty stores any name.
        m_clientInfoProperties.put("CLIENTUSER", new ClientInfoData("CLIENTUSER", 255, null,
                "The name of the user the application works for."));
        try {
            // Autocommit on and read-write until the settings or the server say otherwise.
            m_properties.setProperty(19, 3, Long.valueOf(1L));
            m_properties.setProperty(16, 3, Long.valueOf(0L));
        } catch (UtilsException e) {
            // Rethrown unchecked because the constructor declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a connection property.
     * @throws BadAttrValException if the value is null
     */
    @Override
    public void setProperty(int key, Variant value) throws BadAttrValException, ErrorException {
        // Refusing null means a null from m_properties always means "never set", which getProperty
        // relies on.
        if (value == null) {
            throw new BadAttrValException(101, "Connection property " + key + " cannot be null");
        }
        m_properties.setProperty(key, value);
    }

    /**
     * @throws BadPropertyKeyException if the property has no value
     */
    @Override
    public Variant getProperty(int key) throws BadPropertyKeyException {
        Variant value = m_properties.getProperty(key);
        if (value == null) {
            throw new BadPropertyKeyException(101, "Connection property " + key + " is not set");
        }
        return value;
    }

    /** The setting's value in the request, or null when absent. */
    protected Variant getOptionalSetting(String key, ConnSettingRequestMap requestMap) {
        return requestMap.getProperty(key);
    }

    /**
     * @throws BadAuthException if the request does not hold the setting
     */
    protected Variant getRequiredSetting(String key, ConnSettingRequestMap requestMap) throws BadAuthException {
        Variant value = requestMap.getProperty(key);
        if (value == null) {
            throw new BadAuthException(101, "Missing required connection property: " + key);
        }
        return value;
    }

    /** Reports the setting as required, with the value the request gives (null when absent). */
    protected void verifyRequiredSetting(String key, ConnSettingRequestMap requestMap, ConnSettingResponseMap responseMap) {
        // The response map needs a non-null ConnectionSetting, not a non-null value, so an absent
        // setting is still reported.
        responseMap.setProperty(key, new ConnectionSetting(true, requestMap.getProperty(key)));
    }

    /** Reports the setting as optional, with the value the request gives (null when absent). */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap requestMap, ConnSettingResponseMap responseMap) {
        responseMap.setProperty(key, new ConnectionSetting(false, requestMap.getProperty(key)));
    }

    /** Stores a client info value locally; a null value clears it. */
    @Override
    public void setClientInfoProperty(String name, String value) throws ClientInfoException {
        if (value == null) {
            m_clientInfoValues.remove(name);
        } else {
            m_clientInfoValues.put(name, value);
        }
    }

    @Override
    public String getClientInfoProperty(String name) {
        return m_clientInfoValues.get(name);
    }

    @Override
    public Map<String, ClientInfoData> getClientInfoProperties() {
        // Copying a synchronized map iterates it, which needs its lock; the caller gets a snapshot
        // in insertion order.
        synchronized (m_clientInfoProperties) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(m_clientInfoProperties));
        }
    }

    /** Never null: without a listener set, warnings are kept for the next one. */
    @Override
    public IWarningListener getWarningListener() {
        return m_warningListener;
    }

    /** Replaces the warning listener, which gets the kept warnings; null restores the keeping one. */
    @Override
    public void setWarningListener(IWarningListener listener) {
        // Switched first, so new warnings go straight to the new listener. Adds by the keeping
        // listener lock the same list, so none lands while the kept ones are handed over and
        // cleared.
        m_warningListener = listener == null ? m_keepingListener : listener;
        synchronized (m_keptWarnings) {
            // With null the kept warnings stay, for the next listener set.
            if (listener != null) {
                m_keptWarnings.forEach(listener::postWarning);
                m_keptWarnings.clear();
            }
        }
    }

    @Override
    public void setTransactionStateListener(ITransactionStateListener listener) {
        m_transactionListener = listener;
    }

    /** Returns the connection to its state for a new user (pooling, endRequest). */
    @Override
    public void reset() throws ErrorException {
        doReset();
    }

    /** The driver's part of reset(). */
    protected abstract void doReset() throws ErrorException;

    public DSIMessageSource getMessageSource() {
        return DSIMessageSource.getInstance();
    }

    /** The locale of the connection's messages. */
    public Locale getLocale() {
        // Read again on each call, so it follows changes to the JVM default.
        return Locale.getDefault();
    }
}
