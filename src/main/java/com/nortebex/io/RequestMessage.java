package com.nortebex.io;

import java.io.IOException;

/**
 * A message from the driver to the server. send writes it to the stream's buffer; the caller
 * flushes.
 */
public abstract class RequestMessage {

    /**
     * Writes the type byte, length and body to the buffer only, and never flushes.
     */
    protected abstract void send(VStream vstream) throws IOException;

    public abstract MessageType getType();

    /** What the debug log shows for this message. */
    public Object[] getDebugInfo() {
        return new Object[]{getType()};
    }
}
