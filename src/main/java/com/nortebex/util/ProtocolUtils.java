package com.nortebex.util;

import java.nio.charset.StandardCharsets;

/**
 * Protocol helpers: UTF-8 encoding and the protocol versions the driver knows.
 */
public final class ProtocolUtils {

    /** The version the driver asks for at startup. */
    public static final ProtocolVersion CURRENT_PROTOCOL_VERSION = ProtocolVersion.PROTOCOL_VERSION_3_16;

    private ProtocolUtils() {
    }

    /** UTF-8 bytes of s; null gives an empty array. */
    public static byte[] encodeUTF8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A protocol version major.minor. On the wire it is the int (major << 16) | minor; the
     * server's protocol_version ParameterStatus carries that int in decimal.
     */
    public static final class ProtocolVersion {
        public static final ProtocolVersion PROTOCOL_VERSION_3_5 = new ProtocolVersion(3, 5);
        public static final ProtocolVersion PROTOCOL_VERSION_3_15 = new ProtocolVersion(3, 15);
        public static final ProtocolVersion PROTOCOL_VERSION_3_16 = new ProtocolVersion(3, 16);

        private final int m_major;
        private final int m_minor;

        private ProtocolVersion(int major, int minor) {
            m_major = major;
            m_minor = minor;
        }

        public int Major() {
            return m_major;
        }

        public int Minor() {
            return m_minor;
        }

        public int intValue() {
            // 3.16 gives (3 << 16) | 16 = 196624, and 3.5 gives 196613. The minor must stay below
            // 65536, or it spills into the major bits.
            return (m_major << 16) | m_minor;
        }

        /** "major.minor". */
        public String stringValue() {
            return m_major + "." + m_minor;
        }

        public boolean isAtLeast(ProtocolVersion other) {
            // Comparing the packed ints orders by major, then minor: 3.15 (196623) is below 3.16
            // (196624).
            return intValue() >= other.intValue();
        }

        /**
         * Parses the decimal int form ("196624") or "major.minor" ("3.16"). Text that is neither
         * gives 3.5, the version of the startup header.
         */
        public static ProtocolVersion fromString(String value) {
            try {
                // A null value throws here and is caught below, so it also gives 3.5.
                String s = value.trim();
                int dot = s.indexOf('.');
                if (dot >= 0) {
                    return new ProtocolVersion(Integer.parseInt(s.substring(0, dot)), Integer.parseInt(s.substring(dot + 1)));
                }
                int v = Integer.parseInt(s);
                // 196624 >>> 16 is 3, and 196624 & 0xFFFF is 16.
                return new ProtocolVersion(v >>> 16, v & 0xFFFF);
            } catch (RuntimeException e) {
                return PROTOCOL_VERSION_3_5;
            }
        }
    }
}
