/*
 * Sends the startup packet: a length, a protocol version header and NUL-terminated key/value pairs
 * closed by one more NUL. Every pair is encoded first so the total length is known before anything
 * is written.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class StartupRequestMessage extends RequestMessage {
    private String[][] m_params;

    public StartupRequestMessage(String[][] params) {
        this.m_params = params;
    }

    @Override
    protected void send(final VStream vstream) throws IOException {
        // 8 covers the 4-byte length and the two 2-byte version fields.
        int msgSize = 8;
        byte[][] rawParams = new byte[m_params.length * 2][];

        for (int i = 0; i < m_params.length; ++i) {
            rawParams[i * 2] = ProtocolUtils.encodeUTF8(m_params[i][0]);
            if(!m_params[i][0].equals("protocol_version")){
                rawParams[i * 2 + 1] = ProtocolUtils.encodeUTF8(m_params[i][1]);
            }else
            {
                // The value given for protocol_version is not used; the connection's effective
                // version goes out instead as four big-endian bytes.
                int version = vstream.getConnection().getEffectiveProtocolVersion().intValue();
                rawParams[i * 2 + 1] = ByteBuffer.allocate(4).putInt(version).array();
            }

            // One pair user=bob adds 4 + 1 + 3 + 1 = 9, giving 18 with the final NUL.
            msgSize += rawParams[i * 2].length + 1 + rawParams[i * 2 + 1].length + 1;
        }

        msgSize++;

        // The header always carries 3.5, apart from the protocol_version parameter.
        ProtocolUtils.ProtocolVersion protoVer = ProtocolUtils.ProtocolVersion.PROTOCOL_VERSION_3_5;
        vstream.SendInteger4(msgSize);
        vstream.SendInteger2(protoVer.Major());
        vstream.SendInteger2(protoVer.Minor());

        for (int i = 0; i < rawParams.length; ++i) {
            vstream.Send(rawParams[i]);
            vstream.SendChar((byte) 0);
        }

        vstream.SendChar((byte) 0);
    }

    @Override
    public MessageType getType() {
        return MessageType.Startup;
    }

    @Override
    public Object[] getDebugInfo() {
        Object[] result = new Object[m_params.length + 1];
        result[0] = getType();

        for (int i = 0; i < m_params.length; ++i) {
            result[i + 1] = m_params[i][0] + "=" + m_params[i][1];
        }

        return result;
    }
}
