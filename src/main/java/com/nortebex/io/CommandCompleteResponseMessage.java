package com.nortebex.io;

import java.io.IOException;

/**
 * CommandComplete 'C'. Layout: PG, String tag ("INSERT 0 n", "UPDATE n", "SELECT n", "COPY n",
 * or the command's words).
 */
public final class CommandCompleteResponseMessage extends ResponseMessage {
    private String m_commandTag;

    protected CommandCompleteResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_commandTag = m_vStream.ReceiveString();
    }

    public String getCommandTag() {
        return m_commandTag;
    }

    /** The last number in the tag; 0 if it has none. */
    public long getRowCount() {
        // "INSERT 0 5" gives 5, and "UPDATE 3" gives 3. A tag whose last word is not a number,
        // such as "COMMIT" or an empty tag, fails to parse and gives 0.
        String[] words = m_commandTag.trim().split(" ");
        try {
            return Long.parseLong(words[words.length - 1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.CommandComplete;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_commandTag};
    }
}
