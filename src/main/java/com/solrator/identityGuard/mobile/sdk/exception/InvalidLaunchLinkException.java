package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when an invalid "launch link" is encountered.
 */
public class InvalidLaunchLinkException
extends
IdentityGuardMobileException
{

	public InvalidLaunchLinkException()
	{
		super(
				"The computed MAC does not match the expected value contained in the secure URL.");
	}

	/**
	 * @param msg the error message
	 */
	public InvalidLaunchLinkException( final String msg )
	{
		// A null msg makes getMessage return the class name instead.
		super( msg );
	}
}
