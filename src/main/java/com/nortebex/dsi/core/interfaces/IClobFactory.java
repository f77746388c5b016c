package com.nortebex.dsi.core.interfaces;

import java.sql.Clob;

/**
 * An abstract factory interface for Clob objects. This allows driver-specific instances of Clob
 * to be used in IColumnConverters and IRowSetValues.
 */
public interface IClobFactory {
    /**
     * Creates a new, empty Clob instance.
     *
     * @return A new, empty Clob.
     */
    Clob createClob();
}
