package com.nortebex.support;

/**
 * The package branding: the second part of the driver's package names (com.&lt;branding&gt;.jdbc...).
 */
public final class RebrandingUtilities {
    private RebrandingUtilities() {
    }

    public static String getPackageBranding() {
        // Must equal the second part of the driver's package names.
        return "nortebex";
    }
}
