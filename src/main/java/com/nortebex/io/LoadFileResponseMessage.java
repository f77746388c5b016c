package com.nortebex.io;

import java.io.IOException;

/**
 * LoadFile 'H': the server asks for the content of one client file of a COPY ... FROM LOCAL; the
 * driver sends it as CopyData messages and an EndOfBatch. Layout (non-PG): String file name.
 */
public final class LoadFileResponseMessage extends ResponseMessage {
    private String m_fileName;

    protected LoadFileResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The name is NUL-terminated UTF-8, and reading it consumes the whole body.
        m_fileName = m_vStream.ReceiveString();
    }

    public String getFileName() {
        return m_fileName;
    }

    @Override
    public MessageType getType() {
        return MessageType.LoadFile;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_fileName};
    }
}
