/*
 * Fixed description of one client info property, set once in the constructor; DSIConnection
 * registers CLIENTUSER with maximum length 255 and no default.
 */
package com.nortebex.dsi.core.utilities;

/**
 * Description of one client info property (a row of DatabaseMetaData.getClientInfoProperties).
 */
public class ClientInfoData {
    private final String m_name;
    private final int m_maxLength;
    private final String m_defaultValue;
    private final String m_description;

    public ClientInfoData(String name, int maxLength, String defaultValue, String description) {
        m_name = name;
        m_maxLength = maxLength;
        m_defaultValue = defaultValue;
        m_description = description;
    }

    public String getName() {
        return m_name;
    }

    public int getMaxLength() {
        return m_maxLength;
    }

    /**
     * May be null, as CLIENTUSER's default is.
     */
    public String getDefaultValue() {
        return m_defaultValue;
    }

    public String getDescription() {
        return m_description;
    }
}
