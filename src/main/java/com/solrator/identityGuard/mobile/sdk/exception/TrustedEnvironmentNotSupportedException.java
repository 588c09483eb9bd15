/*
 * Reports why a trusted execution environment cannot be used, as an integer reason code plus
 * readable text. Instances come only from the static factories, each of which passes one reason
 * constant to the private constructor; getReason then reads REASON_TEXT at the stored code.
 */
package com.solrator.identityGuard.mobile.sdk.exception;

import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;

public class TrustedEnvironmentNotSupportedException
extends
IdentityGuardMobileException
{
    /**
     * Component tag passed to the platform error logger.
     */
    public static final String LOG_COMPONENT = TrustedEnvironmentNotSupportedException.class
    .getName();
    public static final int REASON_NO_ACCEPT = 4;
    public static final int REASON_NO_HARDWARE = 1;
    public static final int REASON_NO_LICENSE = 2;
    public static final int REASON_NO_SECURE_TRANSFER = 5;
    public static final int REASON_NO_SERVER_LICENSE = 6;
    public static final int REASON_NO_STORAGE = 3;
    public static final int REASON_UNKNOWN = 0;

    /**
     * Ordered so that each REASON_ constant is its own index: 0 is unknown, 4 is the user refusing
     * the license, and 6 is the missing server license key. A new reason needs its text added at
     * the matching position.
     */
    public static final String[] REASON_TEXT = { "unknown", "no hardware support",
        "no license or license expired", "no room in device storage",
        "the user did not accept the license",
        "no secure transfer support",
        "the server did not return a license key and may not be licensed for TEE use", };

    public static TrustedEnvironmentNotSupportedException noAccept()
    {
        return new TrustedEnvironmentNotSupportedException( REASON_NO_ACCEPT );
    }

    public static TrustedEnvironmentNotSupportedException noHardware()
    {
        return new TrustedEnvironmentNotSupportedException( REASON_NO_HARDWARE );
    }

    public static TrustedEnvironmentNotSupportedException noLicense()
    {
        return new TrustedEnvironmentNotSupportedException( REASON_NO_LICENSE );
    }

    public static TrustedEnvironmentNotSupportedException noSecureTransfer()
    {
        return new TrustedEnvironmentNotSupportedException( REASON_NO_SECURE_TRANSFER );
    }

    public static TrustedEnvironmentNotSupportedException noServerLicense()
    {
        return new TrustedEnvironmentNotSupportedException( REASON_NO_SERVER_LICENSE );
    }

    public static TrustedEnvironmentNotSupportedException noStorage()
    {
        return new TrustedEnvironmentNotSupportedException( REASON_NO_STORAGE );
    }

    public static TrustedEnvironmentNotSupportedException unknown()
    {
        return new TrustedEnvironmentNotSupportedException( REASON_UNKNOWN );
    }

    private final int reasonCode;

    /**
     * Private, so the factory methods are the only way to build one; it passes no message, so the
     * inherited getMessage returns the class name.
     */
    private TrustedEnvironmentNotSupportedException(final int reasonCode)
    {
        super();
        if ( (reasonCode < 0) && (reasonCode >= REASON_TEXT.length) )
        {
            PlatformDelegate.logError( LOG_COMPONENT, "Invalid reason code: " + reasonCode );
            this.reasonCode = REASON_UNKNOWN;
        }
        else
            this.reasonCode = reasonCode;
    }

    /**
     * Example: noStorage() stores 3, so this returns "no room in device storage".
     */
    public String getReason()
    {
        return REASON_TEXT[this.reasonCode];
    }

    public int getReasonCode()
    {
        return this.reasonCode;
    }

}
