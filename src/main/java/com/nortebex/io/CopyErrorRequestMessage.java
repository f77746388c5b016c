package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

/**
 * CopyError 'e': the client aborts the copy; the server answers ErrorResponse and
 * ReadyForQuery. Layout (non-PG): String message.
 */
public final class CopyErrorRequestMessage extends RequestMessage {
    private final String m_message;

    /** The message is the throwable's text; null gives a generic one. */
    public CopyErrorRequestMessage(Throwable t) {
        // Throwable.toString gives the class name plus any message, so an exception without a
        // message still yields text.
        this(t == null ? null : t.toString());
    }

    public CopyErrorRequestMessage(String message) {
        m_message = message == null ? "Copy aborted by the client" : message;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        // Encoded before the length is written, because the length counts UTF-8 bytes, not chars.
        // "é" is 2 bytes, so the length is 4 + 2 + 1 = 7.
        byte[] message = ProtocolUtils.encodeUTF8(m_message);
        vstream.SendChar('e');
        vstream.SendInteger4(4 + message.length + 1);
        vstream.SendString(message);
    }

    @Override
    public MessageType getType() {
        return MessageType.CopyError;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_message};
    }
}
