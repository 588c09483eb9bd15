package com.solrator.identityGuard.mobile.client.crypto;

/**
 * Interface for classes which generate random byte arrays.
 */
public interface RandomGeneratorIntf {

	/**
	 * Generate a byte array of random data.
	 * 
	 * @param data An byte array to be filled with random data.
	 */
	public void nextBytes(byte[] data);
}
