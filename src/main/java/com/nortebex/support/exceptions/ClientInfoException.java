package com.nortebex.support.exceptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Setting client info properties failed (becomes SQLClientInfoException).
 */
public class ClientInfoException extends ErrorException {
    private static final long serialVersionUID = 1L;

    private final Map<String, FailedPropertiesReason> m_failedProperties;

    /**
     * @param propertyName     the property that could not be set
     * @param failedProperties each failed property with its reason
     */
    public ClientInfoException(DiagState diagState, int componentId, String propertyName, Map<String, FailedPropertiesReason> failedProperties) {
        super(diagState, componentId, "Could not set client info property " + propertyName);
        // A null map gives an empty one. The copy keeps later changes to the caller's map out.
        m_failedProperties = failedProperties == null ? new HashMap<>() : new HashMap<>(failedProperties);
    }

    public Map<String, FailedPropertiesReason> getFailedProperties() {
        // A read-only view; callers cannot change the failed properties.
        return Collections.unmodifiableMap(m_failedProperties);
    }
}
