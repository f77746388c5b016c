/*
 * Builds the client's password reply and writes it to the stream. The constructors choose the
 * payload: UTF-8 plain text, raw bytes of a caller-given type, or a salted MD5 or SHA-512 hex hash
 * computed by encode. send then frames the payload with a 'p' tag and a length, and adds a closing
 * NUL for every type except GSS.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PasswordRequestMessage extends RequestMessage {

    public PasswordRequestMessage(String password) {
        this.m_passwordBytes = ProtocolUtils.encodeUTF8(password);
        this.m_passwordType = PasswordType.PLAINTEXT;
    }

    public PasswordRequestMessage(byte[] password, PasswordType type) {
        this.m_passwordBytes = password;
        this.m_passwordType = type;
    }
    public PasswordRequestMessage(String user, String password, byte[] salt) {
        this.m_passwordBytes = encode(user, password, salt);
        this.m_passwordType = PasswordType.MD5;

    }

    public PasswordRequestMessage(byte[] user, String password, byte[] salt) {
        this.m_passwordBytes = encodeSHA512(user, password, salt);
        this.m_passwordType = PasswordType.SHA512;
    }

    private PasswordType m_passwordType;
    private byte[] m_passwordBytes;

    @Override
    protected void send(final VStream vstream) throws IOException {
        vstream.SendChar('p');
        // The length counts its own 4 bytes, the payload and the NUL if one follows; plaintext
        // "abc" gives 4 + 3 + 1 = 8.
        vstream.SendInteger4(4 + m_passwordBytes.length + (m_passwordType == PasswordType.GSS ? 0 : 1));
        vstream.Send(this.m_passwordBytes);
        if(m_passwordType != PasswordType.GSS) {
            vstream.SendChar((byte) 0);
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.Password;
    }

    public static byte[] encode(final String user, final String password, final byte[] salt) {
        return encode(user, password, salt, true, null);
    }

    public static byte[] encodeSHA512(final byte[] user, final String password, final byte[] salt) {
        return encode(null, password, salt, false, user);
    }

    public static byte[] encode(final String user, final String password, final byte[] salt, boolean md5, byte[] userBytes) {
        byte[] result = null;
        try {
            // off is the length of the "md5" or "sha512" prefix at the front, with the hex digest
            // after it, so an MD5 result is 3 + 32 = 35 bytes and a SHA-512 one 6 + 128 = 134.
            int off = md5 ? 3 : 6;
            int digestLength = md5 ? 16 : 64;
            result = new byte[off + digestLength * 2];
            MessageDigest digester = md5 ? MessageDigest.getInstance("MD5") : MessageDigest.getInstance("SHA-512");

            digester.update(ProtocolUtils.encodeUTF8(password));
            // The MD5 path takes the user as a string, the SHA-512 path as bytes supplied by the
            // caller.
            digester.update(md5 ? ProtocolUtils.encodeUTF8(user) : userBytes);
            bytesToHex(digester.digest(), result, 0, digestLength);

            // The inner hash's hex text at index 0 is hashed again with the salt; the outer hex is
            // then written from off over it, and the prefix fills the first bytes last.
            digester.update(result, 0, digestLength * 2);
            digester.update(salt);
            bytesToHex(digester.digest(), result, off, digestLength);

            String hashType = md5 ? "md5" : "sha512";
            System.arraycopy(hashType.getBytes(), 0, result, 0, hashType.length());
        }
        catch(NoSuchAlgorithmException ignored)
        {

        }

        return result;
    }

    /**
     * Writes length bytes of b into c as lowercase hex from offset, high nibble first, so 0x3A
     * becomes '3' then 'a'.
     */
    private static void bytesToHex(byte[] b, byte[] c, int offset, int length) {
        int cursor = 0;
        final char[] table = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

        cursor = offset;
        for(int i = 0; i < length; ++i) {
            final int v = b[i] & 0xFF;
            c[cursor++] = (byte) table[v >> 4];
            c[cursor++] = (byte) table[v & 0x0F];
        }
    }

    public enum PasswordType {
        PLAINTEXT,
        GSS,
        MD5,
        SHA512,
        OAUTH,
        SESSION_TRANSFER
    }
}
