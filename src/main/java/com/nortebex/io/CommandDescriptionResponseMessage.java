package com.nortebex.io;

import java.io.IOException;

/**
 * CommandDescription 'm', sent after ParseComplete. Layout (non-PG): String command tag (the
 * statement's first word upper-cased, e.g. SELECT, INSERT, COPY), Int16 copyLocal (1 when the
 * statement is COPY ... FROM LOCAL).
 */
public final class CommandDescriptionResponseMessage extends ResponseMessage {
    private String m_commandTag;
    private boolean m_copyLocal;

    protected CommandDescriptionResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // Read in wire order: the tag with its NUL, then the Int16 flag.
        m_commandTag = m_vStream.ReceiveString();
        // Any nonzero Int16 counts as COPY ... FROM LOCAL, not only 1.
        m_copyLocal = m_vStream.ReceiveIntegerR(2) != 0;
    }

    public String getCommandTag() {
        return m_commandTag;
    }

    public boolean isCopyLocal() {
        return m_copyLocal;
    }

    @Override
    public MessageType getType() {
        return MessageType.CommandDescription;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_commandTag, m_copyLocal};
    }
}
