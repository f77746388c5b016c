package com.nortebex.io;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogUtilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * WriteFile 'O': rows that a COPY rejected. Layout (non-PG): String file name, Int32 length,
 * length bytes of content (rejected lines or exception reasons, appended to that client file).
 * File name "" is the return-rejected format: the content is Int64 row numbers, read with the
 * header. Otherwise buildMessage reads only the header, and the content stays on the wire until
 * writeToDisk or skipFileContent reads it; one of them must run before the next message is read.
 */
public final class WriteFileResponseMessage extends ResponseMessage {
    private final DSILogger m_log;
    private String m_fileName;
    private int m_contentLeft;
    private long[] m_rejectedRows = new long[0];

    protected WriteFileResponseMessage(final VStream vstream, DSILogger log) {
        super(vstream);
        m_log = log;
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_fileName = m_vStream.ReceiveString();
        int contentLength = m_vStream.ReceiveIntegerR(4);
        // Bounding by the message length stops a corrupt header from reading past the message. A
        // negative value would break the array and the skips below.
        if (contentLength < 0 || contentLength > length) {
            throw new IOException("Protocol Error. Invalid file content length.");
        }
        if (usingReturnRejectedFormat()) {
            // Only whole Int64 values are read. For example, 20 content bytes give 2 rows, and the
            // 4 left over are skipped so the stream ends at the end of the message.
            m_rejectedRows = new long[contentLength / 8];
            for (int i = 0; i < m_rejectedRows.length; i++) {
                m_rejectedRows[i] = m_vStream.ReceiveInteger8();
            }
            m_vStream.skip(contentLength % 8);
        } else {
            // The content stays on the wire until writeToDisk or skipFileContent consumes it.
            m_contentLeft = contentLength;
        }
    }

    public boolean usingReturnRejectedFormat() {
        // Valid only after buildMessage has set the file name.
        return m_fileName.isEmpty();
    }

    /** The rejected row numbers of the return-rejected format; empty otherwise. */
    public long[] getRejectedRows() {
        return m_rejectedRows;
    }

    /** Appends the content to the named client file; the content is consumed even if that fails. */
    public void writeToDisk() throws IOException {
        // When the content is empty or already consumed, no file is opened, so none is created.
        if (m_contentLeft == 0) {
            return;
        }
        try (OutputStream out = new FileOutputStream(m_fileName, true)) {
            byte[] buf = new byte[Math.min(m_contentLeft, 8192)];
            while (m_contentLeft > 0) {
                int len = Math.min(m_contentLeft, buf.length);
                m_vStream.Receive(buf, 0, len);
                // Counted down before the write, so a failed write leaves only the unread bytes
                // for the skip below.
                m_contentLeft -= len;
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            LogUtilities.logError("Cannot write rejected rows to " + m_fileName + ": " + e.getLocalizedMessage(), m_log);
            // Consumes whatever is left, also when the file cannot be opened, so the stream sits
            // at the next message before the error is rethrown.
            skipFileContent();
            throw e;
        }
    }

    public void skipFileContent() throws IOException {
        int left = m_contentLeft;
        // Zeroed before the skip, so a later call does nothing even if this skip fails.
        m_contentLeft = 0;
        m_vStream.skip(left);
    }

    @Override
    public MessageType getType() {
        return MessageType.WriteFile;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_fileName};
    }
}
