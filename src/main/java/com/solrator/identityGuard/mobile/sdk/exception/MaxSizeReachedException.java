/*
 * Checked SDK exception for a server response larger than a configured size limit; the no-argument
 * constructor supplies that message, the other a custom one.
 */
package com.solrator.identityGuard.mobile.sdk.exception;

public class MaxSizeReachedException
extends
IdentityGuardMobileException
{

    /**
     * default constructor.
     */
    public MaxSizeReachedException()
    {
        super( "The server response is larger than the configured maximum size." );
    }

    /**
     * @param message
     *            the error message.
     */
    public MaxSizeReachedException(final String message)
    {
        super( message );
    }
}
