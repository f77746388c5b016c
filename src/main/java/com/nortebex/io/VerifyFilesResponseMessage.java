package com.nortebex.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * VerifyFiles 'F': for COPY ... FROM LOCAL the server names the client files to check.
 * Layout (non-PG): Int16 n, n x String file name, String rejected-data path, String exceptions
 * path ("" when none). The driver answers with VerifiedFilesRequestMessage or CopyError.
 */
public final class VerifyFilesResponseMessage extends ResponseMessage {
    private List<String> m_fileNames;
    private String m_rejectedDataPath;
    private String m_exceptionsPath;

    protected VerifyFilesResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Masked so the count reads unsigned, 0 to 65535. Without the mask a count above 32767
        // turns negative and new ArrayList throws.
        int count = m_vStream.ReceiveIntegerR(2) & 0xFFFF;
        m_fileNames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            m_fileNames.add(m_vStream.ReceiveString());
        }
        // Both paths always follow the names and are read even when "", so that the next message
        // starts in the right place.
        m_rejectedDataPath = m_vStream.ReceiveString();
        m_exceptionsPath = m_vStream.ReceiveString();
    }

    public List<String> getFileNames() {
        return m_fileNames;
    }

    /** "" when none. */
    public String getRejectedDataPath() {
        return m_rejectedDataPath;
    }

    /** "" when none. */
    public String getExceptionsPath() {
        return m_exceptionsPath;
    }

    @Override
    public MessageType getType() {
        return MessageType.VerifyFiles;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_fileNames, m_rejectedDataPath, m_exceptionsPath};
    }
}
