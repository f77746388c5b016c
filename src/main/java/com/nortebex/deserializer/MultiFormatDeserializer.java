package com.nortebex.deserializer;

import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.util.ClientErrorException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * A deserializer for a type that travels in binary (format 1) or text (format 0); the column's
 * format picks the method.
 */
public interface MultiFormatDeserializer {
    /**
     * Both return what Deserializer.deserialize returns: whether more data remains for this value.
     */
    boolean deserializeBinary(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
        throws UnsupportedEncodingException, ClientErrorException;

    boolean deserializeText(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
        throws UnsupportedEncodingException, ClientErrorException;
}
