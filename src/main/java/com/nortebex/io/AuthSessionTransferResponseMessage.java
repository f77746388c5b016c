/*
 * Represents the server's session-transfer authentication request, which has no body; buildMessage
 * only checks that the declared length is zero and raises a protocol error otherwise.
 */
package com.nortebex.io;

import java.io.IOException;

public final class AuthSessionTransferResponseMessage extends ResponseMessage {

    protected AuthSessionTransferResponseMessage(final VStream vstream)  {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        if(length != 0)
        {
            throw new IOException("Protocol Error. Received more data than expected.");
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthSessionTransfer;
    }
}
