package com.nortebex.util;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dataengine.VResultSet;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.jdbc.jdbc42.S42Array;
import com.nortebex.shaded.google.gson.JsonObject;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.List;
import java.util.Map;

/**
 * A ROW value read from its JSON object. The fields are the column's children, looked up by
 * name and decoded by their types when getAttributes is called.
 */
public class VerticaStruct implements Struct {
    private final ColumnDescription m_column;
    private final JsonObject m_object;

    /**
     * Nothing is decoded here; a bad field value surfaces only when getAttributes runs.
     */
    public VerticaStruct(ColumnDescription column, JsonObject object) {
        m_column = column;
        m_object = object;
    }

    @Override
    public String getSQLTypeName() {
        return m_column.getTypeName();
    }

    @Override
    public Object[] getAttributes() throws SQLException {
        List<ColumnDescription> fields = m_column.getChildren();
        Object[] values = new Object[fields.size()];
        // One wrapper serves every field; its object is taken before the next decode.
        DataWrapper value = new DataWrapper();
        for (int i = 0; i < values.length; i++) {
            ColumnDescription field = fields.get(i);
            try {
                // A field missing from the object gives null text, the same as a JSON null.
                VResultSet.decodeValue(field, 0, VerticaArray.jsonText(m_object.get(field.getName())), 0L, i, value);
            } catch (ErrorException | IncorrectTypeException e) {
                // Struct allows only SQLException, so both decode failures are wrapped with their
                // message.
                throw new SQLException(e.getMessage(), e);
            }
            // An ARRAY field comes out as a java.sql.Array, as a top-level one does.
            Object attribute = value.getObject();
            values[i] = attribute instanceof IArray ? new S42Array((IArray) attribute, null, null, null) : attribute;
        }
        return values;
    }

    /** The row's JSON text. */
    @Override
    public String toString() {
        return m_object.toString();
    }

    /** The type map is not used: the values are the classes DataWrapper documents. */
    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        return getAttributes();
    }
}
