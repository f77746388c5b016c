/*
 * Reads a NoticeResponse into a ServerErrorData, parsing its field list with
 * ErrorResponseMessage.readFields, the same reader used for errors.
 */
package com.nortebex.io;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.util.ServerErrorData;

import java.io.IOException;

/**
 * NoticeResponse 'N'. Layout: the same field list as ErrorResponseMessage.
 */
public final class NoticeResponseMessage extends ResponseMessage {
    private ServerErrorData m_notice;

    protected NoticeResponseMessage(VConnection conn, final VStream vstream, DSILogger log) {
        super(vstream);
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // readFields stores (code, value) pairs until a 0 code byte, so the whole body is
        // consumed, and a repeated code keeps its last value.
        m_notice = new ServerErrorData(ErrorResponseMessage.readFields(m_vStream));
    }

    public ServerErrorData getNotice() {
        return m_notice;
    }

    @Override
    public MessageType getType() {
        return MessageType.Notice;
    }
}
