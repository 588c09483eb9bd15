package com.solrator.identityGuard.mobile.sdk.exception;

public class DskppActivationException extends IdentityGuardMobileException {
	/**
	 * Set once by the constructor; the code-only constructor pairs it with a generic message.
	 */
	private final int code;

	public DskppActivationException(int code) {
		this("DSKPP activation error", code);
	}
	
    /**
     * @param message the error message.
     * @param code the error code.
     */
    public DskppActivationException(final String message, int code) {
    	super(message);
    	this.code = code;
    }
    
	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}
}
