package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when a "bad" Base64 encoding is encountered.
 */
public class BadBase64EncodingException
extends
IdentityGuardMobileException
{

	public BadBase64EncodingException()
	{
		super(
				"The computed MAC does not match the expected value contained in the secure URL.");
	}

	/**
	 * @param msg the error message
	 */
	public BadBase64EncodingException( final String msg )
	{
		// A null msg makes getMessage return the class name instead.
		super( msg );
	}
}
