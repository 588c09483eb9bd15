package com.solrator.identityGuard.mobile.crypto.android;

/**
 * Guards against the platform PRNG fault of Android up to API 18, which left SecureRandom weakly
 * seeded.
 */
public final class PRNGFixes {

    /**
     * Nothing to apply: the fault exists only up to API 18, and this SDK needs API 23 or later
     * (its keys live in the AndroidKeyStore).
     */
    public static void apply() {
    }
}
