/*
 * Decodes a struct column value sent as JSON text. The bytes are decoded with the connection's
 * charset constant, parsed with Gson, built into a struct object from the column description and
 * the JSON object, and stored on the data wrapper as Types.STRUCT. parseStruct is public and
 * static, so code that already holds a parsed element can build a struct with any column
 * description without creating a deserializer.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.deserializer.Deserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.shaded.google.gson.JsonElement;
import com.nortebex.shaded.google.gson.JsonObject;
import com.nortebex.shaded.google.gson.JsonParser;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.VerticaStruct;

import java.io.UnsupportedEncodingException;
import java.sql.Types;
import java.util.HashMap;

public class StructDeserializerImpl implements Deserializer {
    private ColumnDescription m_columnDescription;

    public StructDeserializerImpl(ColumnDescription columnDescription) {
        m_columnDescription = columnDescription;
    }

    @Override
    public boolean deserialize(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
        throws UnsupportedEncodingException, ClientErrorException, ErrorException {
        String source = new String(bytes, 0, bytes.length, VConnection.VERTICA_CHARSET);
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(source);
        VerticaStruct struct = parseStruct(m_columnDescription, element);
        try {
            // If the wrapper rejects the STRUCT type, the error is rethrown as a
            // ClientErrorException whose message carries the JSON text.
            dataWrapper.setData(Types.STRUCT, struct);
        }
        catch(IncorrectTypeException ite) {
            throw new ClientErrorException("Unable to convert Complex Type to Struct: " + element.toString());
        }
        return false;
    }

    public static VerticaStruct parseStruct(ColumnDescription columnDescription, JsonElement element) {
        // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
        // object, for example an array or a scalar.
        JsonObject object = element.getAsJsonObject();
        return new VerticaStruct(columnDescription, object);
    }
}
