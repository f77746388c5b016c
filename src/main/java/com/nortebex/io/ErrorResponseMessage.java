package com.nortebex.io;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.util.ServerErrorData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * ErrorResponse 'E'. Layout: PG field list, (Byte1 code, String value) pairs ended by a 0 byte.
 * Non-PG: field 'V' holds the vendor error code in decimal, and severity 'S' may be ROLLBACK
 * (an error that rolled back the transaction). See ServerErrorData for the fields used.
 */
public final class ErrorResponseMessage extends ResponseMessage {
    private ServerErrorData m_errorData;

    protected ErrorResponseMessage(VConnection conn, final VStream vstream, DSILogger log) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The field codes are turned into ServerErrorData only after the whole list, through its 0
        // byte, has been read.
        m_errorData = new ServerErrorData(readFields(m_vStream));
    }

    /** Reads an error or notice field list. */
    static Map<Character, String> readFields(VStream vstream) throws IOException {
        Map<Character, String> fields = new HashMap<>();
        int code;
        // A 0 code byte ends the list, and every other code is followed by a NUL-terminated value.
        while ((code = vstream.ReceiveChar()) != 0) {
            // If a code repeats, the last value wins, because put replaces the earlier one.
            fields.put((char) code, vstream.ReceiveString());
        }
        return fields;
    }

    public ServerErrorData getErrorData() {
        return m_errorData;
    }

    @Override
    public MessageType getType() {
        return MessageType.Error;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_errorData};
    }
}
