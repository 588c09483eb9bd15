package com.solrator.identityGuard.mobile.sdk.exception;

/***
 * This exception is thrown when the data encrypted using an older key and the
 * key is no longer usable. Re encrypt the data using reEncryptData method and
 * then try to decrypt again
 */
public class EncryptionRequiredException extends IdentityGuardMobileException
{

	/**
	 * The default message tells the caller to run reEncryptData before decrypting again.
	 */
	public EncryptionRequiredException()
	{
		super(
				"Encryption Key is not usable any more.Re encrypt data using reEncryptData method and then decrypt the data");
	}

	/**
	 * @param msg the error message
	 */
	public EncryptionRequiredException(final String msg)
	{
		super(msg);
	}
}
