package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when the SDK is unable to connect to the server
 * because the network is unavailable.
 */
public class NoNetworkAvailableException extends ConnectionFailedException
{

	/**
	 * Extends ConnectionFailedException, so catching connection failures also covers a missing
	 * network.
	 */
	public NoNetworkAvailableException()
	{
		super(
				"Unable to connect to server because the network is not available.");
	}

	/**
	 * @param msg the error message
	 */
	public NoNetworkAvailableException(final String msg)
	{
		super(msg);
	}
}
