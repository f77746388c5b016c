package com.nortebex.io;

import com.nortebex.support.exceptions.ErrorException;

import java.io.IOException;

/**
 * A message from the server. ProtocolStream reads the type byte and the Int32 length (and, for
 * 'R', the Int32 auth subtype), then buildMessage reads the body.
 */
public abstract class ResponseMessage {
    protected VStream m_vStream;

    /** The wire length field (it counts itself); for 'R' it includes the subtype. */
    int m_length;

    /**
     * buildMessage reads only through m_vStream, which is positioned just past the header when it
     * runs.
     */
    protected ResponseMessage(VStream vstream) {
        m_vStream = vstream;
    }

    /** Reads the body, of which bodyLength bytes are still unread. */
    protected abstract void buildMessage(int bodyLength) throws IOException, ErrorException;

    public abstract MessageType getType();

    /** What the debug log shows for this message; never reads the stream. */
    public Object[] getDebugInfo() {
        return new Object[]{getType()};
    }
}
