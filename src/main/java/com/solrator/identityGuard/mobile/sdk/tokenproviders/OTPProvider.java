package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * This interface should be implemented by all token providers that output One Time Passwords and challenge
 * response authentication codes.
 */
public interface OTPProvider {

    /**
     * This method is used to set the context on the interface.
     * 
     * @param context  the new context
     */
    void setContext(Context context);

    /**
     * Returns an OTP for the passed {@link Identity}.
     * 
     * @param identity the identity
     * @return A OTP string
     * @throws IdentityGuardMobileException
     */
    String getOtp(final Identity identity) throws IdentityGuardMobileException;

    /**
     * Returns an OTP for the passed {@link Identity}, using the given options.
     * 
     * @param identity
     *            the identity.
     * @param options
     *            provider-specific options.
     * @return the OTP string.
     * @throws IdentityGuardMobileException
     */
    String getOtp(Identity identity, Object options) throws IdentityGuardMobileException;

    /**
     * Computes an HMAC over the given data for the passed identity.
     * 
     * @param identity
     *            identity object
     * @param data
     *            the data to authenticate.
     * @return the HMAC as a string.
     */
    String getHmac(Identity identity, String data) throws IdentityGuardMobileException;

    /**
     * Derives a key for the passed identity.
     * 
     * @param identity
     *            the identity.
     * @param algorithm
     *            the derivation algorithm.
     * @param salt
     *            the salt.
     * @param iteration
     *            the iteration count.
     * @param keyLength
     *            the key length.
     * @return the derived key.
     */
    byte[] deriveKey(Identity identity, String algorithm, byte[] salt, int iteration, int keyLength)
    throws IdentityGuardMobileException;

    /**
     * The OCRA suite is passed as a String here and as raw bytes in the overload below.
     */
    String generateOcraResponse(Identity identity, String ocraSuite, byte[] dataToSign) throws IdentityGuardMobileException;

    String generateOcraResponse(Identity identity, byte[] ocraSuite, byte[] dataToSign ) throws IdentityGuardMobileException;

}
