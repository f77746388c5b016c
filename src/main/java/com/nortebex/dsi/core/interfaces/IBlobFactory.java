package com.nortebex.dsi.core.interfaces;

import java.sql.Blob;

/**
 * An abstract factory interface for Blob objects. This allows driver-specific instances of Blob
 * to be used in IColumnConverters and IRowSetValues.
 */
public interface IBlobFactory {
    /**
     * Creates a new, empty Blob instance.
     *
     * @return A new, empty Blob.
     */
    Blob createBlob();
}
