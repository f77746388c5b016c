package com.nortebex.deserializer;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Turns the wire bytes of one column value into a DataWrapper value.
 */
public interface Deserializer {
    /** @return whether more data remains for this value (the implementations return false). */
    boolean deserialize(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
        throws UnsupportedEncodingException, ClientErrorException, ErrorException;
}
