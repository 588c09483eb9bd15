package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when a connection to the remote server could not be obtained.
 */
public class ConnectionFailedException
extends
IdentityGuardMobileException
{

	/**
	 * Base of the bad-response, no-network and SSL exceptions; catching it covers all three.
	 */
	public ConnectionFailedException()
	{
		super( "Failed to obtain a connection to the remote server." );
	}

	/**
	 * @param msg the error message
	 */
	public ConnectionFailedException( final String msg )
	{
		super( msg );
	}
}
