package com.nortebex.util;

/**
 * Protocol features and the protocol version each needs.
 */
public final class Features {

    public enum Feature {
        /**
         * Both need protocol 3.15; isSupported compares the given version with it.
         */
        MARS(ProtocolUtils.ProtocolVersion.PROTOCOL_VERSION_3_15),
        ComplexTypes(ProtocolUtils.ProtocolVersion.PROTOCOL_VERSION_3_15);

        private final ProtocolUtils.ProtocolVersion m_minVersion;

        Feature(ProtocolUtils.ProtocolVersion minVersion) {
            m_minVersion = minVersion;
        }
    }

    private Features() {
    }

    /** A null version (not reported by the server yet) supports all; the server's report checks again. */
    public static boolean isSupported(Feature feature, ProtocolUtils.ProtocolVersion version) {
        return version == null || version.isAtLeast(feature.m_minVersion);
    }
}
