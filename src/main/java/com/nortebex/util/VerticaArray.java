package com.nortebex.util;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.shaded.google.gson.JsonArray;
import com.nortebex.shaded.google.gson.JsonElement;
import com.nortebex.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * An ARRAY value read from its JSON text. Elements are decoded by the element type (the
 * column's one child) into the classes DataWrapper holds; nested arrays are VerticaArrays.
 */
public class VerticaArray implements IArray {
    private final ColumnDescription m_element;
    private final Object[] m_values;
    private final JsonArray m_json;

    public VerticaArray(JsonArray array, ColumnDescription column) throws ErrorException {
        // With no child column the elements are decoded as VARCHAR, that is, returned as text.
        m_element = column.getChildren().isEmpty()
            ? new ColumnDescription("", ColumnDescription.VARCHAR, -1, 0, 0L, 0, Collections.<ColumnDescription>emptyList())
            : column.getChildren().get(0);
        m_values = new Object[array.size()];
        m_json = array;
        // One wrapper is reused, so each element's object is read out before the next decode
        // overwrites it.
        DataWrapper value = new DataWrapper();
        for (int i = 0; i < m_values.length; i++) {
            try {
                VResultSet.decodeValue(m_element, 0, jsonText(array.get(i)), 0L, i, value);
            } catch (IncorrectTypeException e) {
                // The decode's type error is rethrown as ClientErrorException with the same
                // message.
                throw new ClientErrorException(e.getMessage());
            }
            m_values[i] = value.getObject();
        }
    }

    @Override
    public int getBaseType() {
        return m_element.getSqlType();
    }

    @Override
    public String getBaseTypeName() {
        return m_element.getTypeName();
    }

    @Override
    public Object[] getArray() {
        return m_values;
    }

    /** The array's JSON text. */
    @Override
    public String toString() {
        return m_json.toString();
    }

    /** The text form of a JSON value (JSON text for arrays and objects); null for JSON null. */
    static byte[] jsonText(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // getAsString gives a primitive unquoted ("x", not "\"x\""). Arrays and objects keep their
        // JSON text for the element decoder.
        String text = element.isJsonPrimitive() ? element.getAsString() : element.toString();
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
