package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception is thrown when there is an issue with the SSL certificate provided by the server.
 */
public class ServerSSLException extends ConnectionFailedException
{

	/**
	 * Extends ConnectionFailedException, so catching connection failures also covers certificate
	 * problems.
	 */
	public ServerSSLException()
	{
		super("There was an issue with the SSL certificate from the remote server.");
	}

	/**
	 * @param msg the error message
	 */
	public ServerSSLException(final String msg)
	{
		super(msg);
	}
}
