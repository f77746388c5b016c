/*
 * Holds the description of one result column or parameter and derives its JDBC metadata from the
 * server's type code and type modifier. The type, precision, scale, display size and class getters
 * all switch on the type code, and any code not listed falls back to VARCHAR and String. Schema
 * name, table name and nullability can be set after construction and start as "", "" and
 * columnNullableUnknown.
 */
package com.nortebex.dataengine;

import java.sql.Types;
import java.util.List;

/**
 * Describes a result column or a parameter, as the server's RowDescription or
 * ParameterDescription gives it, with the JDBC type it maps to. ARRAY and ROW columns carry the
 * descriptions of their element or fields as children.
 */
public class ColumnDescription {
    // The server's type codes.
    public static final int BOOLEAN = 5;
    public static final int INTEGER = 6;
    public static final int FLOAT = 7;
    public static final int CHAR = 8;
    public static final int VARCHAR = 9;
    public static final int DATE = 10;
    public static final int TIME = 11;
    public static final int TIMESTAMP = 12;
    public static final int TIMESTAMPTZ = 13;
    public static final int INTERVAL = 14;
    public static final int TIMETZ = 15;
    public static final int NUMERIC = 16;
    public static final int VARBINARY = 17;
    public static final int UUID = 20;
    public static final int LONG_VARCHAR = 115;
    public static final int LONG_VARBINARY = 116;
    public static final int BINARY = 117;
    public static final int ARRAY = 300;
    public static final int ROW = 301;

    private final String m_name;
    /**
     * Compared against the type code constants above by every derived getter.
     */
    private final int m_typeOid;
    /**
     * -1 for parameters built from a ParameterDescription; for NUMERIC it packs precision and
     * scale, for length types the length plus 4.
     */
    private final int m_typmod;
    private final int m_format;
    private final long m_tableOid;
    private final int m_attnum;
    private final List<ColumnDescription> m_children;
    private String m_schemaName = "";
    private String m_tableName = "";
    private int m_nullable = java.sql.ResultSetMetaData.columnNullableUnknown;

    public ColumnDescription(String name, int typeOid, int typmod, int format, long tableOid, int attnum, List<ColumnDescription> children) {
        m_name = name;
        m_typeOid = typeOid;
        m_typmod = typmod;
        m_format = format;
        m_tableOid = tableOid;
        m_attnum = attnum;
        m_children = children;
    }

    public String getName() { return m_name; }
    public int getTypeOid() { return m_typeOid; }
    public int getTypmod() { return m_typmod; }
    /** 0 text, 1 binary. */
    public int getFormat() { return m_format; }
    public long getTableOid() { return m_tableOid; }
    public int getAttnum() { return m_attnum; }
    /** Element (ARRAY, one child) or fields (ROW); empty for other types. */
    public List<ColumnDescription> getChildren() { return m_children; }
    public String getSchemaName() { return m_schemaName; }
    public void setSchemaName(String schemaName) { m_schemaName = schemaName; }
    public String getTableName() { return m_tableName; }
    public void setTableName(String tableName) { m_tableName = tableName; }
    /** One of ResultSetMetaData.columnNoNulls, columnNullable, columnNullableUnknown. */
    public int getNullable() { return m_nullable; }
    public void setNullable(int nullable) { m_nullable = nullable; }

    // The members below derive from the type code.
    /** The java.sql.Types code. */
    public int getSqlType() {
        switch (m_typeOid) {
            case BOOLEAN: return Types.BOOLEAN;
            // The server's INTEGER is sent as 8 bytes (VQueryExecutor.toBinary uses putLong),
            // hence BIGINT.
            case INTEGER: return Types.BIGINT;
            case FLOAT: return Types.DOUBLE;
            case CHAR: return Types.CHAR;
            case DATE: return Types.DATE;
            // The time zone is dropped from the JDBC type; only getTypeName keeps TIMETZ apart.
            case TIME: case TIMETZ: return Types.TIME;
            case TIMESTAMP: case TIMESTAMPTZ: return Types.TIMESTAMP;
            case INTERVAL: case UUID: return Types.OTHER;
            case NUMERIC: return Types.NUMERIC;
            case VARBINARY: return Types.VARBINARY;
            case LONG_VARCHAR: return Types.LONGVARCHAR;
            case LONG_VARBINARY: return Types.LONGVARBINARY;
            case BINARY: return Types.BINARY;
            case ARRAY: return Types.ARRAY;
            case ROW: return Types.STRUCT;
            // Covers VARCHAR itself as well as any unknown code.
            default: return Types.VARCHAR;
        }
    }

    public String getTypeName() {
        switch (m_typeOid) {
            case BOOLEAN: return "BOOLEAN";
            case INTEGER: return "INTEGER";
            case FLOAT: return "FLOAT";
            case CHAR: return "CHAR";
            case DATE: return "DATE";
            case TIME: return "TIME";
            case TIMESTAMP: return "TIMESTAMP";
            case TIMESTAMPTZ: return "TIMESTAMPTZ";
            case INTERVAL: return "INTERVAL";
            case TIMETZ: return "TIMETZ";
            case NUMERIC: return "NUMERIC";
            case VARBINARY: return "VARBINARY";
            case UUID: return "UUID";
            case LONG_VARCHAR: return "LONG VARCHAR";
            case LONG_VARBINARY: return "LONG VARBINARY";
            case BINARY: return "BINARY";
            case ARRAY: return "ARRAY";
            case ROW: return "ROW";
            default: return "VARCHAR";
        }
    }

    /** Digits for numbers, fractional digits included for times, else the length. */
    public int getPrecision() {
        switch (m_typeOid) {
            case BOOLEAN: return 1;
            // 19 is the number of digits in Long.MAX_VALUE, 9223372036854775807.
            case INTEGER: return 19;
            case FLOAT: return 15;
            // yyyy-mm-dd is 10 characters.
            case DATE: return 10;
            // hh:mm:ss is 8; with typmod 3 the scale is 3 and fraction() adds 4, giving 12 for
            // "12:34:56.789".
            case TIME: return 8 + fraction();
            // 14 = 8 for hh:mm:ss + 6 for a +HH:MM offset; TIMESTAMPTZ's 25 is likewise 19 + 6.
            case TIMETZ: return 14 + fraction();
            case TIMESTAMP: return 19 + fraction();
            case TIMESTAMPTZ: return 25 + fraction();
            case UUID: return 36;
            // typmod = ((precision << 16) | scale) + 4: NUMERIC(10,2) gives 655366, so (655366 -
            // 4) >> 16 = 10; a typmod below 4 gives the defaults 37 and scale 15.
            case NUMERIC: return m_typmod >= 4 ? (m_typmod - 4) >> 16 : 37;
            // For example, VARCHAR(80) has typmod 84 and precision 80; a typmod below 4 gives 0.
            default: return m_typmod >= 4 ? m_typmod - 4 : 0;
        }
    }

    public int getScale() {
        switch (m_typeOid) {
            case NUMERIC: return m_typmod >= 4 ? (m_typmod - 4) & 0xffff : 15;
            // Time types carry the fractional digits directly in typmod; a negative typmod
            // (unknown) gives 6.
            case TIME: case TIMETZ: case TIMESTAMP: case TIMESTAMPTZ: return m_typmod >= 0 ? m_typmod : 6;
            default: return 0;
        }
    }

    public int getDisplaySize() {
        switch (m_typeOid) {
            case INTEGER: return 20;
            case FLOAT: return 22;
            // Two more than precision, for a sign and a decimal point.
            case NUMERIC: return getPrecision() + 2;
            default: return getPrecision();
        }
    }

    public boolean isSigned() {
        return m_typeOid == INTEGER || m_typeOid == FLOAT || m_typeOid == NUMERIC;
    }

    public boolean isCaseSensitive() {
        return m_typeOid == CHAR || m_typeOid == VARCHAR || m_typeOid == LONG_VARCHAR;
    }

    /** The Java class name getObject returns. */
    public String getClassName() {
        // Maps from the JDBC type, not the server code, so TIMETZ reports java.sql.Time while
        // CHAR, VARCHAR, INTERVAL and UUID report String.
        switch (getSqlType()) {
            case Types.BOOLEAN: return Boolean.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.DOUBLE: return Double.class.getName();
            case Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
            case Types.ARRAY: return java.sql.Array.class.getName();
            case Types.STRUCT: return java.sql.Struct.class.getName();
            default: return String.class.getName();
        }
    }

    /** Fractional second digits of a time type, and its dot. */
    private int fraction() {
        int digits = getScale();
        // Scale 0 adds nothing (no dot); scale 6 adds 7.
        return digits > 0 ? digits + 1 : 0;
    }
}
