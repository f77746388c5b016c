package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.deserializer.impl.ArrayDeserializerImpl;
import com.nortebex.deserializer.impl.DateDeserializerImpl;
import com.nortebex.deserializer.impl.StructDeserializerImpl;
import com.nortebex.deserializer.impl.TimeDeserializerImpl;
import com.nortebex.deserializer.impl.TimestampDeserializerImpl;
import com.nortebex.deserializer.impl.TimestampTZDeserializerImpl;
import com.nortebex.dsi.dataengine.interfaces.future.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.io.DataRowResponseMessage;
import com.nortebex.io.MarsRequestMessage;
import com.nortebex.io.MarsResponseMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ResponseMessage;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of one result. Rows up to the buffer size in bytes of row data are held in memory; a
 * result with more puts the connection in LRS mode, and the rest is read from the server as
 * moveToNextRow goes. With MARS on, the server keeps the rows and they are fetched with
 * MarsRequest, a buffer at a time, leaving the connection free. Rows past the statement's max
 * rows are read and dropped.
 */
public class VResultSet implements IResultSet {
    private final VConnection m_conn;
    private final VStatement m_statement;
    private final List<ColumnDescription> m_columns;
    private final long m_maxRows;
    private final long m_bufferSize;
    private final ArrayDeque<byte[][]> m_rows = new ArrayDeque<byte[][]>();
    private byte[][] m_current;
    private long m_rowCount;
    private long m_rowIndex = -1;
    /** Bytes of row data in m_rows. */
    private long m_bufferedBytes;
    /** The server's id of a result kept with MARS on; 0 = rows come on the wire. */
    private int m_marsId;
    /** All rows have been read from the server. */
    private boolean m_complete;
    private boolean m_closed;

    VResultSet(VConnection conn, VStatement statement, List<ColumnDescription> columns, long maxRows, long bufferSize) {
        m_conn = conn;
        m_statement = statement;
        m_columns = columns;
        m_maxRows = maxRows;
        m_bufferSize = bufferSize;
    }

    /** A complete result of the given rows. */
    VResultSet(VConnection conn, VStatement statement, List<ColumnDescription> columns, List<byte[][]> rows) {
        this(conn, statement, columns, 0L, 0L);
        m_rows.addAll(rows);
        m_complete = true;
    }

    /** Reads the rest of the rows. */
    List<byte[][]> readAll() throws ErrorException {
        List<byte[][]> rows = new ArrayList<byte[][]>();
        // This reads from the current position on, so rows already passed are not included.
        while (moveToNextRow()) {
            rows.add(m_current);
        }
        return rows;
    }

    @Override
    public List<ColumnDescription> getColumns() {
        return m_columns;
    }

    public VStatement getParentStatement() {
        return m_statement;
    }

    public long getResultBufferSize() {
        return m_bufferSize;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException {
        // The protocol stream is shared by the connection, so reads hold its lock.
        m_conn.lock();
        try {
            // More rows are read only when the buffer is empty. A closed result never reads here.
            if (m_rows.isEmpty() && !m_complete && !m_closed) {
                readMore();
            }
            m_current = m_rows.poll();
            if (m_current == null) {
                return false;
            }
            // Subtracting the row's size keeps m_bufferedBytes to unread rows only, which is what
            // fetchRows limits.
            m_bufferedBytes -= size(m_current);
            m_rowIndex++;
            return true;
        } finally {
            m_conn.unlock();
        }
    }

    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper out) throws ErrorException, IncorrectTypeException {
        if (m_current == null) {
            throw new ClientErrorException("No current row");
        }
        if (column < 0 || column >= m_current.length) {
            throw new ClientErrorException("Column index out of range: " + column);
        }
        ColumnDescription col = m_columns.get(column);
        decodeValue(col, col.getFormat(), m_current[column], m_rowIndex, column, out);
        // No offset and no size means the whole value, with nothing left to read.
        if (offset <= 0 && maxSize < 0) {
            return false;
        }
        // A part of a character or binary value
        Object value = out.getObject();
        if (value instanceof String) {
            String s = (String)value;
            // The offset is clamped to the length. A String of length 10 with offset 4 and maxSize
            // 3 gives characters 4 to 6 and returns true, since more follows.
            int start = (int)Math.min(offset, s.length());
            int end = maxSize < 0 ? s.length() : (int)Math.min(s.length(), start + maxSize);
            out.setData(out.getType(), s.substring(start, end));
            return end < s.length();
        }
        if (value instanceof byte[]) {
            byte[] b = (byte[])value;
            int start = (int)Math.min(offset, b.length);
            int end = maxSize < 0 ? b.length : (int)Math.min(b.length, start + maxSize);
            out.setData(out.getType(), Arrays.copyOfRange(b, start, end));
            return end < b.length;
        }
        return false;
    }

    /**
     * Reads what fits of the rest of the result into the buffer; a result read to its end leaves
     * LRS mode.
     */
    public void tryFinishReadingResult() throws ErrorException {
        m_conn.lock();
        try {
            if (!m_complete) {
                readMore();
            }
        } finally {
            m_conn.unlock();
        }
    }

    /** Drops the rows; an LRS result reads the rest of its rows, ends LRS mode and runs the LRS work queue. */
    @Override
    public void close() throws ErrorException {
        m_conn.lock();
        try {
            m_closed = true;
            m_current = null;
            // Clearing the buffer before each read keeps the byte limit in fetchRows from stopping
            // early. The loop only ends once the server has sent all rows.
            while (!m_complete) {
                m_rows.clear();
                m_bufferedBytes = 0;
                readMore();
            }
            m_rows.clear();
        } finally {
            m_conn.unlock();
        }
    }

    /**
     * Reads DataRows until the buffer holds the buffer size in bytes or the rows end (with MARS,
     * all rows the server sent). Returns the message that ended the rows (and marks the result
     * complete unless the server keeps more rows), or null when the buffer filled.
     */
    ResponseMessage fetchRows() throws ErrorException {
        // Without MARS the loop stops once the buffered bytes reach the buffer size, and the last
        // row may go past it: with a 1000-byte buffer and 600-byte rows, two rows (1200 bytes) are
        // held. With MARS it reads every row the server sent, since the MarsRequest already set
        // how many bytes to send.
        while (m_marsId != 0 || m_bufferedBytes < m_bufferSize) {
            ResponseMessage msg = m_conn.getProtocolStream().readMessage();
            if (msg.getType() == MessageType.MarsResponse) {
                m_marsId = ((MarsResponseMessage)msg).getResultId();
            }
            if (msg.getType() != MessageType.DataRow) {
                // A MarsResponse or PortalSuspended means the server still holds more rows; any
                // other message ends the result.
                m_complete = msg.getType() != MessageType.MarsResponse && msg.getType() != MessageType.PortalSuspended;
                return msg;
            }
            // Rows past max rows are still read so the stream stays in step with the server. They
            // are dropped, and m_rowCount stops growing so every later row is dropped too.
            if (m_maxRows > 0 && m_rowCount >= m_maxRows) {
                continue;
            }
            DataRowResponseMessage row = (DataRowResponseMessage)msg;
            byte[][] values = new byte[row.getColumnCount()][];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.getColumn(i);
            }
            m_rows.add(values);
            m_bufferedBytes += size(values);
            m_rowCount++;
        }
        return null;
    }

    private static long size(byte[][] row) {
        long bytes = 0;
        for (byte[] value : row) {
            // A null (SQL NULL) value counts as 0 bytes.
            bytes += value == null ? 0 : value.length;
        }
        return bytes;
    }

    /**
     * In LRS mode: reads more rows; at the end of the rows, reads the rest of the reply and leaves
     * LRS mode. With MARS: fetches the next rows (a closed result drops the rest) and reads the
     * reply to ReadyForQuery.
     */
    private void readMore() throws ErrorException {
        if (m_marsId != 0) {
            // A closed result asks for 0 bytes so the server drops the rest. The request carries
            // an int, so a larger buffer size is capped at Integer.MAX_VALUE.
            int bytes = m_closed ? 0 : (int)Math.min(m_bufferSize, Integer.MAX_VALUE);
            m_conn.getProtocolStream().sendMessage(new MarsRequestMessage(m_marsId, bytes));
        }
        ResponseMessage end = fetchRows();
        if (end == null) {
            return;
        }
        try {
            // The messages after the rows (later results of the query, CommandComplete,
            // ReadyForQuery) are read and dropped.
            m_conn.getProtocolStream().putBack(end);
            new VQueryExecutor(m_conn, m_statement, 0L, Long.MAX_VALUE).readResults(false);
        } catch (ErrorException e) {
            m_conn.handleError(false, e);
            throw e;
        } finally {
            // In finally so an LRS connection leaves LRS mode even when reading the reply fails. A
            // MARS result never put the connection in LRS mode.
            if (m_marsId == 0) {
                m_conn.setInLRS(false);
                m_conn.setCurrentResult(null);
            }
        }
        if (m_marsId == 0) {
            // The queued LRS work runs only after the reply was read without error.
            m_conn.executeLRSWorkQueue();
        }
    }

    /**
     * Puts the value bytes of a column (null = SQL NULL) into out as the Java class DataWrapper
     * documents for the column's type; format 0 is text, 1 binary.
     */
    public static void decodeValue(ColumnDescription col, int format, byte[] bytes, long row, long column, DataWrapper out)
        throws ErrorException, IncorrectTypeException {
        // Null bytes are SQL NULL and keep the column's SQL type.
        if (bytes == null) {
            out.setData(col.getSqlType(), null);
            return;
        }
        boolean binary = format == 1;
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            switch (col.getTypeOid()) {
                case ColumnDescription.BOOLEAN:
                    // An empty value throws an index error here, which is reported as a
                    // ClientErrorException below. Text is true for a first byte of t, T or 1.
                    out.setData(Types.BOOLEAN, binary ? bytes[0] != 0 : "tT1".indexOf(bytes[0]) >= 0);
                    break;
                case ColumnDescription.INTEGER:
                    // Binary integers are 8 bytes in big-endian order. Fewer bytes throw
                    // BufferUnderflowException, which is caught below.
                    out.setData(Types.BIGINT, binary ? ByteBuffer.wrap(bytes).getLong() : Long.parseLong(text(bytes)));
                    break;
                case ColumnDescription.FLOAT:
                    out.setData(Types.DOUBLE, binary ? ByteBuffer.wrap(bytes).getDouble() : Double.parseDouble(text(bytes)));
                    break;
                case ColumnDescription.NUMERIC:
                    // NUMERIC is always parsed as text, whatever the format.
                    out.setData(Types.NUMERIC, new BigDecimal(text(bytes)));
                    break;
                case ColumnDescription.DATE:
                    decode(new DateDeserializerImpl(), binary, bytes, row, column, out, params);
                    break;
                case ColumnDescription.TIME:
                case ColumnDescription.TIMETZ:
                    decode(new TimeDeserializerImpl(col.getTypeOid()), binary, bytes, row, column, out, params);
                    break;
                case ColumnDescription.TIMESTAMP:
                    decode(new TimestampDeserializerImpl(col.getTypeOid()), binary, bytes, row, column, out, params);
                    break;
                case ColumnDescription.TIMESTAMPTZ:
                    decode(new TimestampTZDeserializerImpl(col.getTypeOid()), binary, bytes, row, column, out, params);
                    break;
                case ColumnDescription.BINARY:
                case ColumnDescription.VARBINARY:
                case ColumnDescription.LONG_VARBINARY:
                    out.setData(col.getSqlType(), binary ? bytes : unescapeOctal(bytes));
                    break;
                case ColumnDescription.ARRAY:
                    new ArrayDeserializerImpl(col).deserialize(row, column, out, bytes, params);
                    break;
                case ColumnDescription.ROW:
                    new StructDeserializerImpl(col).deserialize(row, column, out, bytes, params);
                    break;
                default:
                    out.setData(col.getSqlType(), text(bytes));
                    break;
            }
        } catch (UnsupportedEncodingException | RuntimeException e) {
            throw new ClientErrorException("Cannot read a " + col.getTypeName() + " value: " + e.getMessage());
        }
    }

    private static void decode(MultiFormatDeserializer d, boolean binary, byte[] bytes, long row, long column, DataWrapper out, HashMap<String, Object> params)
        throws UnsupportedEncodingException, ClientErrorException {
        if (binary) {
            d.deserializeBinary(row, column, out, bytes, params);
        } else {
            d.deserializeText(row, column, out, bytes, params);
        }
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The text form of binary values: \\ is a backslash, \ooo an octal byte, others as is. */
    private static byte[] unescapeOctal(byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length);
        for (int i = 0; i < text.length; i++) {
            if (text[i] != '\\') {
                out.write(text[i]);
            } else if (i + 1 < text.length && text[i + 1] == '\\') {
                out.write('\\');
                i++;
            } else {
                // A backslash takes the next three bytes as octal, so \101 gives 65. Fewer than
                // three bytes left throw IndexOutOfBoundsException, which decodeValue reports as a
                // client error.
                out.write(Integer.parseInt(new String(text, i + 1, 3, StandardCharsets.US_ASCII), 8));
                i += 3;
            }
        }
        return out.toByteArray();
    }
}
