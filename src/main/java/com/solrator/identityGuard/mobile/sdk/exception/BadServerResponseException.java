package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when the server returns an unexpected or malformed response.
 */
public class BadServerResponseException
extends
ConnectionFailedException
{

	/**
	 * Extends ConnectionFailedException, so code that catches connection failures also catches
	 * malformed responses.
	 */
	public BadServerResponseException()
	{
		super( "The remote server returned an unexpected or malformed response." );
	}

	/**
	 * @param msg the error message
	 */
	public BadServerResponseException( final String msg )
	{
		super( msg );
	}
}
