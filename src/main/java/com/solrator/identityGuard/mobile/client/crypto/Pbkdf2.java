package com.solrator.identityGuard.mobile.client.crypto;

/**
 * Implements the PBKDF2 Key Derivation Function.
 * <p>
 * The PRF (pseudo random function) used with this KDF is configurable.
 *
 */
public class Pbkdf2 {

	// configured pseudo-random function, defaults to HmacSha1
	private Hmac prf;

	// computes one block of derived key output
	private byte[] block(byte[] password, byte[] salt, int iterations,
			int blockNumber) {
		prf.update(salt, 0, salt.length);

		for (int i = 3; i >= 0; i--) {
			prf.update((byte) ((blockNumber >> (i << 3)) & 0xFF));
		}

		byte[] value = prf.doFinal();
		byte[] xor = value;

		for (int i = 2; i <= iterations; i++) {
			prf.update(value, 0, value.length);
			value = prf.doFinal();

			for (int j = 0; j < xor.length; j++) {
				xor[j] ^= value[j];
			}
		}

		return xor;
	}

	/**
	 * The PBKDF2 Key Derivation Function.
	 * 
	 * @param password A byte[] of any length (may not be <code>null</code>).
	 * @param salt A byte[] of any length (may not be <code>null</code>).
	 * @param iterations The number of times to run the iterative hash.
	 * @param derivedKeyLength The number of bytes to generate for the key.
	 * 
	 * @return A byte array of <code>derivedKeyLength</code> length.
	 */
	public byte[] kdf(byte[] password, byte[] salt, int iterations,
			int derivedKeyLength) {
		if (derivedKeyLength > 100000)
			throw new RuntimeException("Too much data requested from KDF");
		if (prf == null) {
			prf = new HmacSha1();
		}

		// determine the block count "l" and the final block size "rl"
		int size = prf.getMacLength();
		int l = 1 + (derivedKeyLength - 1) / size;
		int rl = derivedKeyLength - (l - 1) * size;

		byte[] key = new byte[derivedKeyLength];
		int offset = 0;
		prf.init(password);

		// derive each block
		for (int i = 1; i <= l; i++) {
			byte[] fi = block(password, salt, iterations, i);
			// the last block may be truncated
			if (i == l) {
				System.arraycopy(fi, 0, key, offset, rl);
			} else {
				System.arraycopy(fi, 0, key, offset, fi.length);
			}
			offset += size;
		}

		return key;
	}

	/**
	 * Sets the Pseudo-Random Function used as an input into the Key Derivation Function.
	 * 
	 * @param prf An HMAC instance
	 */
	public void setPrf(Hmac prf) {
		this.prf = prf;
	}
}
