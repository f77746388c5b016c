package com.nortebex.support.exceptions;

import java.sql.ClientInfoStatus;

/**
 * Why a client info property could not be set.
 */
public enum FailedPropertiesReason {
    /**
     * Holds the java.sql status that SQLClientInfoException reports for each failed property.
     */
    UNKNOWN(ClientInfoStatus.REASON_UNKNOWN);

    private final ClientInfoStatus m_status;

    FailedPropertiesReason(ClientInfoStatus status) {
        m_status = status;
    }

    public ClientInfoStatus getClientInfoStatus() {
        return m_status;
    }
}
