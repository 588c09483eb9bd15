package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when the remote server does not support the attempted API call.
 */
public class UnsupportedApiVersionException
extends
IdentityGuardMobileException
{

    /**
     * Thrown when the remote server does not support the attempted API call.
     */
    public UnsupportedApiVersionException()
    {
        super( "The remote server does not support the attempted API call." );
    }

    /**
     * @param msg the error message
     */
    public UnsupportedApiVersionException(final String msg)
    {
        // A null msg makes getMessage return the class name instead.
        super( msg );
    }
}
