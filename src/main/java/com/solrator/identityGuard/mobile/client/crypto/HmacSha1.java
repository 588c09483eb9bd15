package com.solrator.identityGuard.mobile.client.crypto;

/**
 * Implementation of the HmacSHA1 MAC (message authentication code)
 * algorithm.
 */
public final class HmacSha1 extends Hmac
{

	/**
	 * Constructor for HmacSHA1. HMAC.init() must be called prior to calling
	 * HMAC.update().
	 */
    public HmacSha1() {
		super(new Sha1Digest(), 64);
    }
}
