/*
 * Builds an Execute request that runs a named portal. send encodes the portal name as UTF-8,
 * writes the length, the NUL-terminated name and the row limit into the buffer, and leaves
 * flushing to the caller.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

/**
 * Execute 'E'. Layout: PG, String portal, Int32 maximum rows (0 = all).
 */
public final class ExecuteRequestMessage extends RequestMessage {
    private final String m_portalName;
    private final int m_maxRows;

    public ExecuteRequestMessage(String portalName, int maxRows) {
        m_portalName = portalName;
        m_maxRows = maxRows;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        byte[] portal = ProtocolUtils.encodeUTF8(m_portalName);
        vstream.SendChar('E');
        // The length counts itself, the name, its NUL and the Int32 limit, so portal "p1" gives
        // 4+2+1+4 = 11.
        vstream.SendInteger4(4 + portal.length + 1 + 4);
        vstream.SendString(portal);
        // With a limit above 0, the server can stop early and answer PortalSuspended.
        vstream.SendInteger4(m_maxRows);
    }

    @Override
    public MessageType getType() {
        return MessageType.Execute;
    }

    @Override
    public Object[] getDebugInfo() {
        return new Object[]{getType(), m_portalName, m_maxRows};
    }
}
