package com.nortebex.io;

import com.nortebex.dataengine.ColumnDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RowDescription 'T'. Layout: PG, Int16 n, then per field String name, Int32 table oid, Int16
 * attnum, Int32 type code, Int16 typlen, Int32 typmod, Int16 format. Non-PG: when the session
 * requested complex types, an ARRAY (300) or ROW (301) field is followed by Int16 childCount and
 * that many child fields in the same layout (recursively): one child named "" for an array's
 * element, one per field for a row.
 */
public final class RowDescriptionResponseMessage extends ResponseMessage {
    private List<ColumnDescription> m_columns;

    protected RowDescriptionResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Child fields are read only when the session asked for complex types, because only then
        // does the server send them.
        m_columns = readFields(m_vStream.getConnection().getRequestComplexTypes());
    }

    private List<ColumnDescription> readFields(boolean complexTypes) throws IOException {
        // The count is read as unsigned, and a child list is read the same way by the recursive
        // call.
        int count = m_vStream.ReceiveIntegerR(2) & 0xFFFF;
        List<ColumnDescription> fields = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String name = m_vStream.ReceiveString();
            // Masked into a long so a table oid above 2^31 - 1 stays positive.
            long tableOid = m_vStream.ReceiveIntegerR(4) & 0xFFFFFFFFL;
            int attnum = m_vStream.ReceiveIntegerR(2);
            int typeOid = m_vStream.ReceiveIntegerR(4);
            m_vStream.ReceiveIntegerR(2); // typlen
            int typmod = m_vStream.ReceiveIntegerR(4);
            int format = m_vStream.ReceiveIntegerR(2);
            // Children are read right after their parent's fixed fields, depth first. A ROW of (a,
            // ARRAY) reads the row, a, the array, then the array's "" element.
            List<ColumnDescription> children = complexTypes && (typeOid == ColumnDescription.ARRAY || typeOid == ColumnDescription.ROW)
                    ? readFields(true)
                    : Collections.<ColumnDescription>emptyList();
            // Fields without children get the shared empty list, never null.
            fields.add(new ColumnDescription(name, typeOid, typmod, format, tableOid, attnum, children));
        }
        return fields;
    }

    public List<ColumnDescription> getColumns() {
        return m_columns;
    }

    @Override
    public MessageType getType() {
        return MessageType.RowDescription;
    }
}
