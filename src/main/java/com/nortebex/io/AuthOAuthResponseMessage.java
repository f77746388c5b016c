/*
 * Decodes the server's OAuth authentication request into strings read back through the getters.
 * How much it reads depends on the protocol version given to the constructor: from 3.15 it reads
 * three strings, from 3.16 two more, and below 3.15 the body must be empty. Fields are filled only
 * inside buildMessage, so the getters return null until the message has been built.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

public final class AuthOAuthResponseMessage extends ResponseMessage {

    /**
     * Chooses which fields buildMessage reads; only the two-argument constructor sets it.
     */
    ProtocolUtils.ProtocolVersion protocolVersion;
    String authUrl;
    String tokenUrl;
    String clientId;
    String scope;
    String validateHostname;

    protected AuthOAuthResponseMessage(final VStream vstream) {
        super(vstream);
    }

    public AuthOAuthResponseMessage(final VStream vstream, ProtocolUtils.ProtocolVersion version) {
        super(vstream);
        protocolVersion = version;
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        if (protocolVersion.isAtLeast(ProtocolUtils.ProtocolVersion.PROTOCOL_VERSION_3_15)) {
            authUrl = m_vStream.ReceiveString();
            tokenUrl = m_vStream.ReceiveString();
            clientId = m_vStream.ReceiveString();

            // At exactly 3.15, scope and validateHostname stay null.
            if (protocolVersion.isAtLeast(ProtocolUtils.ProtocolVersion.PROTOCOL_VERSION_3_16)) {
                scope = m_vStream.ReceiveString();
                validateHostname = m_vStream.ReceiveString();
            }
        } else {
            if (length != 0)
            {
                throw new IOException("Protocol Error. Received more data than expected.");
            }
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthOAuth;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    public String getValidateHostname() {
        return validateHostname;
    }
}
