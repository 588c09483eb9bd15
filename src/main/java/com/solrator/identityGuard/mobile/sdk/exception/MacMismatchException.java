package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when the computed MAC does not match the expected value.
 */
public class MacMismatchException extends IdentityGuardMobileException
{

	public MacMismatchException()
	{
		// Fixed default message so getMessage does not fall back to the class name.
		super(
				"The computed MAC does not match the expected value contained in the secure URL.");
	}

	/**
	 * @param msg the error message
	 */
	public MacMismatchException(final String msg)
	{
		super(msg);
	}
}
