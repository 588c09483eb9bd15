package com.solrator.identityGuard.mobile.client.crypto;

/**
 * Implementation of the HmacSHA256 MAC (message authentication code)
 * algorithm.
 */
public final class HmacSha256 extends Hmac {

	/**
	 * Constructor for HmacSHA256. HMAC.init() must be called prior to calling
	 * HMAC.update().
	 */
	public HmacSha256() {
		super(new Sha256Digest(), 64);
	}
}
