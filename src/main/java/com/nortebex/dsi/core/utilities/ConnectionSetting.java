package com.nortebex.dsi.core.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * One connection setting as updateConnectionSettings reports it: whether it is required, the
 * value the request gave (null when absent), its legal values (empty when any value goes) and a
 * description.
 */
public class ConnectionSetting {
    private final boolean m_required;
    private final Variant m_currentValue;
    private List<Variant> m_values = new ArrayList<>();
    private String m_label;

    public ConnectionSetting(boolean required, Variant currentValue) {
        m_required = required;
        m_currentValue = currentValue;
    }

    public boolean isRequired() {
        return m_required;
    }

    public Variant getCurrentValue() {
        return m_currentValue;
    }

    public void setValues(ArrayList<Variant> values) {
        // Copied, so later changes to the caller's list do not reach this setting; null gives an
        // empty list, meaning any value goes.
        m_values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public List<Variant> getValues() {
        // Returns the held list, not a copy.
        return m_values;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public String getLabel() {
        return m_label;
    }
}
