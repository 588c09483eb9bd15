/*
 * Signals an expired soft token activation code, with either a fixed default message or a
 * caller-supplied one.
 */
package com.solrator.identityGuard.mobile.sdk.exception;

public class ActivationCodeExpiredException extends IdentityGuardMobileException
{
    public ActivationCodeExpiredException()
    {
        super("The soft token activation code provided has expired.");
    }

    /**
     * @param msg the error message
     */
    public ActivationCodeExpiredException(final String msg)
    {
        super(msg);
    }
}
