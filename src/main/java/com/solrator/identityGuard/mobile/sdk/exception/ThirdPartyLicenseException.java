/*
 * Checked SDK exception derived from the SDK base exception, whose two constructors set either a
 * fixed default message or a caller-supplied one.
 */
package com.solrator.identityGuard.mobile.sdk.exception;

public class ThirdPartyLicenseException
extends
IdentityGuardMobileException
{

    /**
     * default constructor.
     */
    public ThirdPartyLicenseException()
    {
        super( "The server response is larger than the configured maximum size." );
    }

    /**
     * @param message
     *                the error message.
     */
    public ThirdPartyLicenseException(final String message)
    {
        super( message );
    }
}
