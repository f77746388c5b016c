package com.nortebex.dsi.dataengine.interfaces;

/**
 * An ARRAY value. Elements are the values DataWrapper holds for the base type; a nested array is
 * an IArray.
 */
public interface IArray {
    int getBaseType();

    String getBaseTypeName();

    /**
     * Element classes follow the DataWrapper type table for the base type.
     */
    Object[] getArray();
}
