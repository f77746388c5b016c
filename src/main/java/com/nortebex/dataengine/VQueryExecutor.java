package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimeTz;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.io.BindRequestMessage;
import com.nortebex.io.CommandCompleteResponseMessage;
import com.nortebex.io.CopyDataRequestMessage;
import com.nortebex.io.CopyDoneRequestMessage;
import com.nortebex.io.DescribeRequestMessage;
import com.nortebex.io.EndOfBatchRequestMessage;
import com.nortebex.io.ErrorResponseMessage;
import com.nortebex.io.ExecuteRequestMessage;
import com.nortebex.io.LoadFileResponseMessage;
import com.nortebex.io.ParameterDescriptionResponseMessage;
import com.nortebex.io.ParseRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.RowDescriptionResponseMessage;
import com.nortebex.io.SimpleQueryRequestMessage;
import com.nortebex.io.SyncRequestMessage;
import com.nortebex.io.VerifiedFilesRequestMessage;
import com.nortebex.io.VerifyFilesResponseMessage;
import com.nortebex.io.WriteFileResponseMessage;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Runs one request on the connection's protocol stream and reads its replies up to
 * ReadyForQuery: simple query, prepare (Parse, Describe 'S', Sync) and the extended protocol
 * (Parse, then Bind, Describe 'P', Execute per parameter set, then Sync). Answers COPY ... FROM
 * LOCAL on the way. Server errors go through VConnection.handleError before they are thrown.
 */
public class VQueryExecutor {
    /**
     * 64 KiB per CopyData message.
     */
    private static final int COPY_CHUNK_SIZE = 65536;

    protected final VConnection m_conn;
    private final VStatement m_statement;
    private final long m_maxRows;
    private final long m_bufferSize;
    /** The parameter type codes the Parse sent. */
    private int[] m_types;
    private List<ColumnDescription> m_parameterColumns = Collections.emptyList();
    private List<ColumnDescription> m_resultColumns;
    /**
     * "" until a CommandComplete; ReadyForQuery checks it for ROLLBACK.
     */
    private String m_lastCommandTag = "";
    /**
     * Set once the server starts a COPY LOCAL. CopyIn then waits for LoadFile instead of being
     * answered with CopyDone.
     */
    private boolean m_copyLocal;
    /** A rejected-data file that could not be written; thrown once the reply is read. */
    private ClientErrorException m_writeFileError;

    /**
     * maxRows cuts each result (0 = all rows); a result with more than bufferSize rows is read
     * in LRS mode.
     */
    public VQueryExecutor(VConnection conn, VStatement statement, long maxRows, long bufferSize) {
        m_conn = conn;
        m_statement = statement;
        m_maxRows = maxRows;
        m_bufferSize = bufferSize;
    }

    /** Runs sql with the simple query protocol; returns one element per result (see IStatement.execute). */
    public List<Object> executeSimple(String sql) throws ErrorException {
        // Callers such as VStatement.execute already hold this lock, so it has to be reentrant.
        m_conn.lock();
        try {
            m_conn.getProtocolStream().sendMessage(new SimpleQueryRequestMessage(sql));
            return readResults(false);
        } catch (ErrorException e) {
            // handleError sees every error before it is rethrown; for a failed COPY LOCAL it ends
            // the copy (see abortCopy).
            m_conn.handleError(false, e);
            throw e;
        } finally {
            m_conn.unlock();
        }
    }

    /** Parses sql on the server, for getParameterColumns and getResultColumns. */
    public void prepare(String sql) throws ErrorException {
        m_conn.lock();
        try {
            ProtocolStream ps = m_conn.getProtocolStream();
            // The unnamed statement, with no parameter types, so the server reports them all; the
            // next Parse replaces it.
            ps.sendMessage(new ParseRequestMessage("", sql, new int[0]));
            // 'S' describes the statement: ParameterDescription, then RowDescription or NoData.
            ps.sendMessage(new DescribeRequestMessage('S', ""));
            ps.sendMessage(new SyncRequestMessage("prepare"));
            readResults(false);
        } catch (ErrorException e) {
            m_conn.handleError(false, e);
            throw e;
        } finally {
            m_conn.unlock();
        }
    }

    /**
     * Runs sql once per parameter set with the extended protocol and one Sync. With several sets,
     * a failed set ends the list as its ErrorException instead of being thrown.
     */
    public List<Object> executeExtended(String sql, List<DataWrapper[]> parameterSets) throws ErrorException {
        m_conn.lock();
        try {
            // The same rule as VStatement's direct hint: more than one set is a batch.
            boolean batch = parameterSets.size() > 1;
            // The Parse takes the first set's types. Every set must have as many values as the
            // first, since m_types is indexed by position.
            sendParse(sql, parameterSets.get(0));
            for (DataWrapper[] set : parameterSets) {
                sendSet(set, batch);
            }
            // One Sync covers all sets. readResults stops at the first Error, so later sets give
            // no element.
            m_conn.getProtocolStream().sendMessage(new SyncRequestMessage("execute"));
            return readResults(batch);
        } catch (ErrorException e) {
            m_conn.handleError(false, e);
            throw e;
        } finally {
            m_conn.unlock();
        }
    }

    /** Sends the Parse of sql, with the type codes of the first parameter set. */
    protected void sendParse(String sql, DataWrapper[] first) throws ErrorException {
        m_types = new int[first.length];
        for (int i = 0; i < m_types.length; i++) {
            // Unknown JDBC types send 0, which leaves the type to the server.
            m_types[i] = typeOid(first[i].getType());
        }
        m_conn.getProtocolStream().sendMessage(new ParseRequestMessage("", sql, m_types));
    }

    /**
     * Sends one parameter set: values in text, or in a batch with stringbatchinsert off, the
     * values that have a binary form in binary.
     */
    protected void sendSet(DataWrapper[] set, boolean batch) throws ErrorException {
        byte[][] values = new byte[set.length][];
        int[] formats = new int[set.length];
        for (int i = 0; i < set.length; i++) {
            // A later set whose value has a different class from the first set's type is sent as
            // text.
            values[i] = batch && !m_conn.useStringBatchInserts() ? toBinary(set[i].getObject(), m_types[i]) : null;
            // NULL, where toText gives null, is sent with text format.
            formats[i] = values[i] == null ? 0 : 1;
            if (values[i] == null) {
                values[i] = toText(set[i]);
            }
        }
        // The result format asked for all columns: binary with binarytransfer, else text.
        sendRow(values, formats, m_conn.getBinaryTransfer() ? 1 : 0);
    }

    /** The parameters the last prepare described. */
    public List<ColumnDescription> getParameterColumns() {
        return m_parameterColumns;
    }

    /** The result columns the last prepare described, or null when there are none. */
    public List<ColumnDescription> getResultColumns() {
        return m_resultColumns;
    }

    /** Ends a COPY FROM STDIN in progress: sends CopyDone and reads the replies. */
    public void endCopy() throws ErrorException {
        // The ReadyForQuery that ends the reply clears the current copy when it is this executor.
        m_conn.getProtocolStream().sendMessage(new CopyDoneRequestMessage());
        readResults(false);
    }

    /** Sends the Bind, Describe and Execute of one parameter set (formats: 0 text, 1 binary). */
    protected void sendRow(byte[][] values, int[] formats, int resultFormat) throws ErrorException {
        ProtocolStream ps = m_conn.getProtocolStream();
        // An unnamed portal on the unnamed statement, so each set's Bind replaces the last one.
        ps.sendMessage(new BindRequestMessage("", "", values, formats, resultFormat));
        ps.sendMessage(new DescribeRequestMessage('P', ""));
        // 0 asks for all of the portal's rows; m_maxRows is not sent.
        ps.sendMessage(new ExecuteRequestMessage("", 0));
    }

    /**
     * Reads the replies up to ReadyForQuery: one element per result, an IResultSet for rows or a
     * Long update count. Stops early at a result that goes into LRS mode (the result set reads
     * the rest). A server error is thrown, or with errorsAsElements handled and added as the last
     * element.
     */
    protected List<Object> readResults(boolean errorsAsElements) throws ErrorException {
        ProtocolStream ps = m_conn.getProtocolStream();
        List<Object> results = new ArrayList<Object>();
        VResultSet current = null;
        while (true) {
            ResponseMessage msg = ps.readMessage();
            switch (msg.getType()) {
                case ParameterDescription:
                    // Replaced, not added to, by each ParameterDescription; typmod -1 gives the
                    // default precision and scale.
                    m_parameterColumns = new ArrayList<ColumnDescription>();
                    for (int oid : ((ParameterDescriptionResponseMessage)msg).getTypeOids()) {
                        m_parameterColumns.add(new ColumnDescription("", oid, -1, 0, 0L, 0, Collections.<ColumnDescription>emptyList()));
                    }
                    break;
                case RowDescription:
                    m_resultColumns = ((RowDescriptionResponseMessage)msg).getColumns();
                    // fetchRows reads the rows. It returns the message that followed them, or null
                    // when the result went into LRS mode.
                    current = new VResultSet(m_conn, m_statement, m_resultColumns, m_maxRows, m_bufferSize);
                    results.add(current);
                    ResponseMessage end = current.fetchRows();
                    if (end == null) {
                        // The rest of the reply, ReadyForQuery included, stays unread. The
                        // connection records the result and the LRS state, which ensureNotInLRS
                        // checks before the next request. Later results of this request are not in
                        // the list.
                        m_conn.setInLRS(true);
                        m_conn.setCurrentResult(current);
                        return results;
                    }
                    // Put back so this loop handles it, usually the CommandComplete of these rows.
                    ps.putBack(end);
                    break;
                case CommandComplete:
                    CommandCompleteResponseMessage complete = (CommandCompleteResponseMessage)msg;
                    m_lastCommandTag = complete.getCommandTag();
                    // After rows it only ends that result; otherwise it is an update count.
                    if (current == null) {
                        results.add(Long.valueOf(complete.getRowCount()));
                    }
                    current = null;
                    break;
                // An empty query gives no element.
                case EmptyQuery:
                case MarsResponse:
                    // With MARS the server keeps the rows and sends no CommandComplete for them.
                    current = null;
                    break;
                case VerifyFiles:
                    verifyFiles((VerifyFilesResponseMessage)msg);
                    break;
                case CopyIn:
                    // With COPY LOCAL the data goes out on LoadFile instead.
                    if (!m_copyLocal) {
                        // COPY FROM STDIN: there is no input stream here, so the input is empty.
                        ps.sendMessage(new CopyDoneRequestMessage());
                    }
                    break;
                case LoadFile:
                    sendFile(((LoadFileResponseMessage)msg).getFileName());
                    break;
                case WriteFile:
                    writeFile((WriteFileResponseMessage)msg);
                    break;
                case Error:
                    // Replies after the Error are not read here.
                    ErrorException error = ((ErrorResponseMessage)msg).getErrorData().buildException();
                    if (!errorsAsElements) {
                        throw error;
                    }
                    // The caller's catch never sees this error, so handleError runs here.
                    m_conn.handleError(false, error);
                    results.add(error);
                    return results;
                case ReadyForQuery:
                    // A copy that this request ran ends with the request.
                    if (m_conn.getCurrentCopyExecutor() == this) {
                        m_conn.setCurrentCopy(null);
                    }
                    // The listener hears of transaction ends that no commit or rollback call made.
                    m_conn.setServerTxnState(((ReadyForQueryResponseMessage)msg).getTxnState(),
                        !m_conn.inTransactionAPICall(), m_lastCommandTag.startsWith("ROLLBACK"));
                    // Thrown only after ReadyForQuery, so the stream is ready for the next request
                    // and the transaction state is set.
                    if (m_writeFileError != null) {
                        throw m_writeFileError;
                    }
                    return results;
                default:
                    // ParseComplete, BindComplete, NoData, CommandDescription, ServerEndOfBatch, ...
                    break;
            }
        }
    }

    /** COPY LOCAL: checks the files the server names and sends their sizes. */
    private void verifyFiles(VerifyFilesResponseMessage msg) throws ErrorException {
        // Set before the checks, so handleError ends this copy even when they fail.
        m_copyLocal = true;
        m_conn.setCurrentCopy(this);
        if (m_conn.getDisableCopyLocal()) {
            throw abortCopy("COPY LOCAL is disabled by the disablecopylocal property", null);
        }
        List<String> names = msg.getFileNames();
        long[] sizes = new long[names.size()];
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(names.get(i));
            // Directories and unreadable files fail the copy before any data is sent.
            if (!file.isFile() || !file.canRead()) {
                throw abortCopy("Cannot read local file " + names.get(i), null);
            }
            // The size in bytes at check time.
            sizes[i] = file.length();
        }
        m_conn.getProtocolStream().sendMessage(new VerifiedFilesRequestMessage(names, sizes));
    }

    /** COPY LOCAL: sends a file as CopyData chunks and EndOfBatch. */
    private void sendFile(String fileName) throws ErrorException {
        ProtocolStream ps = m_conn.getProtocolStream();
        byte[] buffer = new byte[COPY_CHUNK_SIZE];
        try (InputStream in = new FileInputStream(fileName)) {
            int n;
            // read gives -1 at the end of the file.
            while ((n = in.read(buffer)) > 0) {
                ps.sendMessage(new CopyDataRequestMessage(buffer, 0, n));
                // Rejected rows the server reports meanwhile are written out now.
                ps.expediteWriteFileMessage();
            }
        } catch (IOException e) {
            throw abortCopy("Cannot read local file " + fileName + ": " + e.getMessage(), e);
        }
        // Sent after the last chunk, also for an empty file.
        ps.sendMessage(new EndOfBatchRequestMessage());
    }

    /**
     * COPY LOCAL: appends rejected rows or exceptions to the client file the server names (the
     * row numbers of the return-rejected format are not kept).
     */
    private void writeFile(WriteFileResponseMessage msg) {
        try {
            msg.writeToDisk();
        } catch (IOException e) {
            // The copy goes on; only the last failure is kept, and it is thrown at ReadyForQuery.
            m_writeFileError = new ClientErrorException("Cannot write a rejected data file: " + e.getMessage());
        }
    }

    /**
     * The error that fails the copy: no client error, so that VConnection.handleError (in the
     * callers' catch) sends CopyError with the cause's text, reads to ReadyForQuery and ends the
     * current copy.
     */
    private ErrorException abortCopy(String message, Throwable cause) {
        m_conn.setCurrentServerErrorData(null); // a notice during the copy is no server error
        // Component 101, as in VDriver's builder.
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, 101, message, cause);
    }

    /** The server type code for a java.sql.Types code of a parameter (0 = unknown). */
    private static int typeOid(int sqlType) {
        switch (sqlType) {
            // Narrower integers go as the server's 64-bit INTEGER, and REAL goes as FLOAT.
            case Types.BOOLEAN: case Types.BIT: return ColumnDescription.BOOLEAN;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return ColumnDescription.INTEGER;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return ColumnDescription.FLOAT;
            case Types.NUMERIC: case Types.DECIMAL: return ColumnDescription.NUMERIC;
            case Types.CHAR: return ColumnDescription.CHAR;
            case Types.VARCHAR: return ColumnDescription.VARCHAR;
            case Types.LONGVARCHAR: return ColumnDescription.LONG_VARCHAR;
            case Types.DATE: return ColumnDescription.DATE;
            case Types.TIME: return ColumnDescription.TIME;
            case Types.TIME_WITH_TIMEZONE: return ColumnDescription.TIMETZ;
            case Types.TIMESTAMP: return ColumnDescription.TIMESTAMP;
            case Types.TIMESTAMP_WITH_TIMEZONE: return ColumnDescription.TIMESTAMPTZ;
            case Types.BINARY: return ColumnDescription.BINARY;
            case Types.VARBINARY: return ColumnDescription.VARBINARY;
            case Types.LONGVARBINARY: return ColumnDescription.LONG_VARBINARY;
            // 0 for all others, Types.NULL, OTHER and ARRAY among them.
            default: return 0;
        }
    }

    /** The binary form of a boolean, integer, float or binary value for type code oid; null sends it as text. */
    private static byte[] toBinary(Object value, int oid) {
        // The value's class must fit the type code. An Integer bound as INTEGER goes as text,
        // since only Long has a binary form here.
        if (value instanceof Boolean && oid == ColumnDescription.BOOLEAN) {
            return new byte[] {(byte)((Boolean)value ? 1 : 0)};
        } else if (value instanceof Long && oid == ColumnDescription.INTEGER) {
            // 8 bytes, big-endian (ByteBuffer's default order): 1L is 00 00 00 00 00 00 00 01.
            return ByteBuffer.allocate(8).putLong((Long)value).array();
        } else if (value instanceof Double && oid == ColumnDescription.FLOAT) {
            return ByteBuffer.allocate(8).putDouble((Double)value).array();
        } else if (value instanceof byte[] && (oid == ColumnDescription.BINARY || oid == ColumnDescription.VARBINARY
            || oid == ColumnDescription.LONG_VARBINARY)) {
            return (byte[])value;
        }
        return null;
    }

    /** The text form of a parameter value (the text forms the deserializers read); null for NULL. */
    private byte[] toText(DataWrapper parameter) {
        Object value = parameter.getObject();
        String text;
        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            return escapeOctal((byte[])value);
        } else if (value instanceof Boolean) {
            text = (Boolean)value ? "t" : "f";
        } else if (value instanceof BigDecimal) {
            // No exponent: 1E+3 gives "1000".
            text = ((BigDecimal)value).toPlainString();
        } else if (value instanceof Timestamp) {
            Timestamp ts = (Timestamp)value;
            // Plain Timestamps use the JVM's default zone.
            TimeZone zone = value instanceof TimestampTz ? ((TimestampTz)value).getCalendar().getTimeZone() : TimeZone.getDefault();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(zone);
            // Nanos become microseconds, cut rather than rounded: 123456789 gives ".123456".
            text = format.format(ts) + String.format(".%06d", ts.getNanos() / 1000);
            if (value instanceof TimestampTz || m_conn.getAddTzToTimestampParameters()) {
                text += offset(zone, ts.getTime());
            }
        } else if (value instanceof Time) {
            // Millisecond precision in the default zone; TimeTz adds that zone's offset at the
            // time's instant.
            text = new SimpleDateFormat("HH:mm:ss.SSS").format((Time)value);
            if (value instanceof TimeTz) {
                text += offset(TimeZone.getDefault(), ((Time)value).getTime());
            }
        } else {
            // Numbers, strings and java.sql.Date (yyyy-mm-dd)
            text = value.toString();
        }
        // Time is also a java.util.Date, but its text has no era.
        if (value instanceof java.util.Date && !(value instanceof Time)) {
            // Dates and timestamps carry the year of era; BC ones end with " BC".
            Calendar cal = Calendar.getInstance();
            cal.setTime((java.util.Date)value);
            text += cal.get(Calendar.ERA) == GregorianCalendar.BC ? " BC" : "";
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A time zone's offset at an instant, as +HH:MM. */
    private static String offset(TimeZone zone, long millis) {
        // getOffset includes daylight saving at that instant; -210 minutes gives "-03:30".
        int minutes = zone.getOffset(millis) / 60000;
        // Math.abs keeps the minutes of a negative offset from printing with a sign.
        return String.format("%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** The text form of binary values: printable ASCII as is, backslash as \\, others \ooo. */
    private static byte[] escapeOctal(byte[] bytes) {
        // Sized to the input length; escapes make the output longer.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        for (byte b : bytes) {
            // Doubled so the server does not read it as the start of an escape.
            if (b == '\\') {
                out.write('\\');
                out.write('\\');
            } else if (b >= 0x20 && b <= 0x7e) {
                out.write(b);
            } else {
                // b & 0xff makes the byte unsigned: -1 gives "\377", and 0x0a gives "\012".
                byte[] octal = String.format("\\%03o", b & 0xff).getBytes(StandardCharsets.US_ASCII);
                out.write(octal, 0, octal.length);
            }
        }
        return out.toByteArray();
    }
}
