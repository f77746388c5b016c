package com.nortebex.dataengine;

import java.util.List;

/**
 * Describes a result column or a parameter, as the server's RowDescription or
 * ParameterDescription gives it, with the JDBC type it maps to. ARRAY and ROW columns carry the
 * descriptions of their element or fields as children.
 */
public class ColumnDescription {
    private final String m_name;
    private final int m_typeOid;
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

    // The members below derive from the type code; the engine fills them in (TODO engine).
    /** The java.sql.Types code. */
    public int getSqlType() { throw new UnsupportedOperationException("TODO"); }
    public String getTypeName() { throw new UnsupportedOperationException("TODO"); }
    public int getPrecision() { throw new UnsupportedOperationException("TODO"); }
    public int getScale() { throw new UnsupportedOperationException("TODO"); }
    public int getDisplaySize() { throw new UnsupportedOperationException("TODO"); }
    public boolean isSigned() { throw new UnsupportedOperationException("TODO"); }
    public boolean isCaseSensitive() { throw new UnsupportedOperationException("TODO"); }
    /** The Java class name getObject returns. */
    public String getClassName() { throw new UnsupportedOperationException("TODO"); }
}
