package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;
import java.util.List;

/**
 * VerifiedFiles 'F' from the client, the answer to VerifyFiles: the client files exist.
 * Layout (non-PG): Int16 n, n x (String file name, Int64 size in bytes).
 */
public final class VerifiedFilesRequestMessage extends RequestMessage {
    private final List<String> m_fileNames;
    private final long[] m_fileSizes;

    public VerifiedFilesRequestMessage(List<String> fileNames, long[] fileSizes) {
        m_fileNames = fileNames;
        m_fileSizes = fileSizes;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        // Names are encoded before anything is sent, since the Int32 length goes out first.
        // m_fileSizes needs an entry for every name.
        byte[][] names = new byte[m_fileNames.size()][];
        // 4 is for the length field itself and 2 for the count. Each file adds its name bytes, one
        // ending byte and 8 for the size, so one file "a.csv" gives 6 + 5 + 1 + 8 = 20.
        int length = 4 + 2;
        for (int i = 0; i < names.length; i++) {
            names[i] = ProtocolUtils.encodeUTF8(m_fileNames.get(i));
            length += names[i].length + 1 + 8;
        }
        vstream.SendChar('F');
        vstream.SendInteger4(length);
        vstream.SendInteger2(names.length);
        for (int i = 0; i < names.length; i++) {
            vstream.SendString(names[i]);
            vstream.SendInteger8(m_fileSizes[i]);
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.VerifiedFiles;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_fileNames};
    }
}
