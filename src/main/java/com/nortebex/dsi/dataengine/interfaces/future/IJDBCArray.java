package com.nortebex.dsi.dataengine.interfaces.future;

/**
 * The java.sql.Array the object factory makes from an IArray.
 */
public interface IJDBCArray extends java.sql.Array {
}
