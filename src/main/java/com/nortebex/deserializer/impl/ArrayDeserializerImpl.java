/*
 * Decodes an array column value sent as JSON text. The bytes are decoded with the connection's
 * charset constant, parsed with Gson and required to be a JSON array. The array is then wrapped,
 * together with the column description, in an array object that is stored on the data wrapper. The
 * column description is fixed at construction and shared by every row this instance decodes.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.deserializer.Deserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.shaded.google.gson.JsonElement;
import com.nortebex.shaded.google.gson.JsonParser;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.VerticaArray;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class ArrayDeserializerImpl implements Deserializer {
    private ColumnDescription m_columnDescription;

    public ArrayDeserializerImpl(ColumnDescription columnDescription) {
        m_columnDescription = columnDescription;
    }

    @Override
    public boolean deserialize(long rowIndex,
                               long columnIndex,
                               DataWrapper dataWrapper,
                               byte[] bytes,
                               HashMap<String, Object> parameters)
        throws UnsupportedEncodingException, ClientErrorException, ErrorException {
        String source = new String(bytes, 0, bytes.length, VConnection.VERTICA_CHARSET);
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(source);
        if (element == null) {
            dataWrapper.setArray(null);
        }
        // Any JSON value that is not an array, such as an object, a number or a string, fails with
        // error code 101 instead of being stored.
        if (!element.isJsonArray()) {
            throw new ErrorException(DiagState.DIAG_GENERAL_ERROR,101, "Array Expected.");
        }
        dataWrapper.setArray(new VerticaArray(element.getAsJsonArray(), m_columnDescription));
        return false;
    }
}
