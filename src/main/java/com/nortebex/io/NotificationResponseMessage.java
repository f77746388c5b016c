package com.nortebex.io;

import java.io.IOException;

/**
 * NotificationResponse 'A'; the driver does not use notifications. Layout: PG (Int32 pid, String channel, String payload), skipped.
 */
public final class NotificationResponseMessage extends ResponseMessage {

    protected NotificationResponseMessage(final VStream vstream) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // The body is skipped whole so the next message starts on its type byte.
        m_vStream.skip(length);
    }

    @Override
    public MessageType getType() {
        return MessageType.Notification;
    }
}
