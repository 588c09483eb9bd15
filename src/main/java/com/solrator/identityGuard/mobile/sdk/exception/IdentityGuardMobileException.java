package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * Base of every exception in this package; catching it covers all SDK-specific failures.
 */
public class IdentityGuardMobileException extends Exception
{

	/*
	 * Instance Variables.
	 */
	private String message;
	/**
	 * Shadows Throwable's own cause; only the two-argument constructor sets it.
	 */
	private Throwable cause;

	/*
	 * Constructors.
	 */
	/**
	 * default constructor.
	 */
	public IdentityGuardMobileException()
	{
	}

	/**
	 * @param message
	 *            the error message.
	 */
	public IdentityGuardMobileException(final String message)
	{
		this.message = message;
	}

	/**
	 * @param message
	 *            the error message.
	 * @param cause
	 *            the cause of the error.
	 */
	public IdentityGuardMobileException(final String message,
			final Throwable cause)
	{
		this.message = message;
		this.cause = cause;
	}

	/*
	 * Public methods.
	 */
	@Override
	public Throwable getCause()
	{
		// Returns only the cause given to the constructor, never one set through initCause.
		return cause;
	}

	/**
	 * Method that returns the error message, or the class name if no message was set.
	 */
	@Override
	public String getMessage()
	{
		// Never returns null: with no message set, the class name is used.
		return message == null ? getClass().getName() : message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message)
	{
		// Setting null restores the class-name fallback in getMessage.
		this.message = message;
	}
/**
     * Get a String representation of this error.
     * 
     * @return the string representation of this error.
     */
    public String toString()
    {
        // Unlike Throwable.toString, this has no class-name prefix when a message is set.
        return this.getMessage();
    }
}
