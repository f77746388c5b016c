package com.nortebex.io;

import java.io.IOException;

/**
 * A request for a hashed password ('R' subtypes 5, 0x10005: MD5; 0x10000, 0x10200: SHA-512).
 * Layout: Byte4 salt (all that PG's MD5 request, subtype 5, carries), then for the other
 * subtypes (non-PG) Int32 userSaltLen and userSaltLen bytes of user salt.
 */
public final class AuthHashResponseMessage extends ResponseMessage {
    private final boolean m_useMD5;
    private byte[] m_salt;
    private byte[] m_userSalt;

    protected AuthHashResponseMessage(final VStream vstream, boolean useMD5) {
        super(vstream);
        m_useMD5 = useMD5;
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        m_salt = new byte[4];
        m_vStream.Receive(m_salt, 0, 4);
        m_userSalt = new byte[0];
        // A length of exactly 4 is the PG MD5 form: the user salt stays empty.
        if (length > 4) {
            int userSaltLength = m_vStream.ReceiveIntegerR(4);
            // The 4-byte salt and 4-byte length word leave length - 8 bytes; length 20 allows up
            // to 12, and lengths 5 to 7 always throw.
            if (userSaltLength < 0 || userSaltLength > length - 8) {
                throw new IOException("Protocol Error. Invalid user salt length.");
            }
            m_userSalt = new byte[userSaltLength];
            m_vStream.Receive(m_userSalt, 0, userSaltLength);
            // Skips any bytes after the user salt, so the next message starts aligned.
            m_vStream.skip(length - 8 - userSaltLength);
        }
    }

    public boolean useMD5() {
        return m_useMD5;
    }

    public byte[] getSalt() {
        return m_salt;
    }

    /** Empty when the server sent none. */
    public byte[] getUserSalt() {
        return m_userSalt;
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthHash;
    }
}
