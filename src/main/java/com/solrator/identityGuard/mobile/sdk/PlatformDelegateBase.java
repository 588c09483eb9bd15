package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.crypto.PseudoRandom;

/**
 * Handles generic services shared by all platforms that support {@link PlatformDelegate}.
 *
 */
public class PlatformDelegateBase
{
    /**
     * One generator per delegate instance. addTimingSeed mixes into this same instance, so seeding
     * one delegate does not affect another.
     */
    private PseudoRandom randomGenerator = new PseudoRandom();
    private String applicationVersion;

    /**
     * Alters the state of the PRNG.
     */
    public final void addTimingSeed()
    {
        randomGenerator.mixTimestamp();
    }

    /**
     * Retrieves the client host application version.
     *
     * @return String the client application's version, which is either the set value or the default value 1.0
     */
    public String getApplicationVersion() {
        // Only null falls back to "1.0". An empty string that was set is returned as is.
        return applicationVersion == null ? "1.0" : applicationVersion;
    }

    /**
     * Logs an error message, as well as any associated platform information.
     * <p>
     * The default implementation simply dumps the platform information to the system error stream.
     *
     * @param source a non-null String reference of the component that sent the message.
     * @param info a non-null String reference of the error message.
     */
    public void logError(String source, String info) {
        // Passes a null throwable, so only the "source: info" line is printed.
        logError(source, info, null);
    }

    /**
     * Logs an error message, as well as any associated platform information.
     * <p>
     * The default implementation simply dumps the platform information to the system error stream.
     *
     * @param source a non-null String reference of the component that stored the message.
     * @param info a non-null String reference of the error message.
     * @param throwable any known associated error. Otherwise, it is null.
     */
    public void logError(String source, String info, Throwable throwable) {
        // Writes one line as "source: info", followed by the stack trace only when a throwable is
        // given.
        System.err.println(source + ": " + info);
        if (throwable != null) {
           throwable.printStackTrace(System.err);
        }
    }

    /**
     * Sets the host application version.
     *
     * @param applicationVersion the client host application's version. If not set, the default, 1.0, is used.
     */
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }
}
