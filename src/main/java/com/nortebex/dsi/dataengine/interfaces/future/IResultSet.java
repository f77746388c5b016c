package com.nortebex.dsi.dataengine.interfaces.future;

/**
 * The result set type the object factory takes; the same as the older interface.
 */
public interface IResultSet extends com.nortebex.dsi.dataengine.interfaces.IResultSet {
}
