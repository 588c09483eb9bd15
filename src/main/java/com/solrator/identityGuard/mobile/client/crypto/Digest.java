package com.solrator.identityGuard.mobile.client.crypto;

/**
 * Base class for the message digests used by the cryptographic functions.
 */
public abstract class Digest {

	private byte[] buffer;	

	Digest() { }
	
	/**
	 * Concatenates this digest with a single byte.
	 *
	 * @param b byte to be added
	 */
	public final void update(byte b) {
		if (buffer == null) {
			buffer = new byte[1];
		}
		buffer[0] = b;
		processBytes(buffer, 0, 1);
	}
	
	/**
	 * Concatenates this digest with the input data. Null or empty input is ignored.
	 *
	 * @param input byte[] to be added
	 */
	public final void update(byte[] input) {
		if(input == null || input.length == 0)
			return;
		processBytes(input, 0, input.length);
	}
	
	/**
	 * Concatenates this digest with some input data. Null input or a zero length is ignored.
	 * @param input The input data byte array
	 * @param start The position in the input byte array at which to start for the digest
	 * @param length The number of bytes of the input byte array to use for the digest
	 * @throws IndexOutOfBoundsException if the start position or length is invalid 
	 */
	public final void update(byte[] input, int start, int length) {
		if(input == null || length == 0)
			return;
		if (start < 0 || start > input.length || length < 0 || start+length < 0 || 
				start+length > input.length)
			throw new IndexOutOfBoundsException();
		processBytes(input, start, length);
	}
	
	abstract void processBytes(byte[] input, int start, int length);
	
	/**
	 * Extracts a digest Value from this digest and resets this digest for reuse
	 *
	 * @return digest value
	 */
	public abstract byte[] digest();

	/**
	 * Get the digest length for this digest type.
	 *
	 * @return digest length
	 */
	public abstract int digestLength();
	
	/**
	 * Resets this digest instance for reuse
	 */
	public abstract void reset();
	
}
