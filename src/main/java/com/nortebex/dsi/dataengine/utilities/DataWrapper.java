package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.exceptions.IncorrectTypeException;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Holds one value and its java.sql.Types code. The Java class of the value follows the type:
 * BOOLEAN Boolean; BIGINT (all integers) Long; NUMERIC BigDecimal; DOUBLE Double; CHAR, VARCHAR,
 * LONGVARCHAR and OTHER String; BINARY, VARBINARY, LONGVARBINARY byte[]; DATE java.sql.Date;
 * TIME java.sql.Time (TimeTz with a zone); TIMESTAMP java.sql.Timestamp (TimestampTz with a
 * zone); ARRAY IArray; STRUCT java.sql.Struct. A SQL NULL is a null value.
 */
public class DataWrapper {
    /**
     * Until a setter runs, the type is Types.NULL and the value is null.
     */
    private int m_type = Types.NULL;
    private Object m_value;

    public void setData(int type, Object value) throws IncorrectTypeException {
        // An IArray needs type ARRAY, and ARRAY holds only an IArray or null; a throw always has a
        // non-null value, so getClass is reached safely.
        if (value instanceof IArray ? type != Types.ARRAY : type == Types.ARRAY && value != null) {
            throw new IncorrectTypeException("Type " + type + " cannot hold " + value.getClass().getName());
        }
        m_type = type;
        m_value = value;
    }

    /**
     * The typed setters do no checks; a null argument keeps the type and stores a SQL NULL.
     */
    public void setDate(Date value) {
        m_type = Types.DATE;
        m_value = value;
    }

    public void setTime(Time value) {
        m_type = Types.TIME;
        m_value = value;
    }

    public void setTimestamp(Timestamp value) {
        m_type = Types.TIMESTAMP;
        m_value = value;
    }

    public void setArray(IArray value) {
        m_type = Types.ARRAY;
        m_value = value;
    }

    public int getType() {
        return m_type;
    }

    public Object getObject() {
        return m_value;
    }

    /**
     * Looks only at the value, so a typed wrapper can still be null.
     */
    public boolean isNull() {
        return m_value == null;
    }

    public String getVarChar() throws IncorrectTypeException {
        // A null passes for any type; only a non-null, non-String value throws.
        if (m_value != null && !(m_value instanceof String)) {
            throw new IncorrectTypeException("Not a character value: type " + m_type);
        }
        return (String)m_value;
    }
}
