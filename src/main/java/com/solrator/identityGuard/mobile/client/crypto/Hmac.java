package com.solrator.identityGuard.mobile.client.crypto;

/**
 * Base implementation of the HMAC (message authentication code) algorithm.
 */
public abstract class Hmac
{
    private byte[] keyPads;
    private int blockSize;
    private Digest digest;
    private byte[] singleByteBuffer;
    
	Hmac(Digest digest, int blockSize)
	{
        this.blockSize = blockSize;
		keyPads = new byte[blockSize << 1];
		this.digest = digest;
	}

    /**
     * Completes the MAC: the inner hash of the data processed so far is
     * hashed again after the key ^ opad block. The object is then reset
     * for reuse with the same key.
     */
    public final byte[] doFinal() {
            byte[] s, md = digest.digest();

        digest.update(keyPads, blockSize, blockSize);
        digest.update(md, 0, md.length);
            s = digest.digest();

    	reset();
        return s;
        }

    /**
     * Return the length of the MAC that this object generates in bytes.
     */
    public final int getMacLength()	{
    	return digest.digestLength();
    }

    /**
     * Initialize the keyPads with the given MAC key. Keys larger than
     * the block size result in the underlying Digest being initialized twice;
     * in general, MACs are more efficient when using shorter key lengths
     * (less than the MAC's block size).
     */
    public final void init(byte[] keyBytes) {
    	
    	if (keyBytes == null){
    		throw new IllegalArgumentException("The key cannot be null");
    	}
    	int length = keyBytes.length;
        if (length > blockSize) {
            digest.reset();
            digest.update(keyBytes, 0, keyBytes.length);
            keyBytes = digest.digest();
            length = keyBytes.length;
        }

        int i;
        for (i = 0; i < length; i++) {
            keyPads[i] = (byte)(0x36 ^ keyBytes[i]);
            keyPads[blockSize + i] = (byte)(0x5C ^ keyBytes[i]);
        }

        // OPAD and IPAD values for the unused bytes
        for (; i < blockSize; i++) {
            keyPads[i] = 0x36;
            keyPads[blockSize + i] = 0x5C;
        }
        digest.reset();
        digest.update(keyPads, 0, blockSize);
    }
    
    public final void reset() {
    	digest.reset();
        digest.update(keyPads, 0, blockSize);
    }

    public final void update(byte input) {
    	if (singleByteBuffer == null) {
    		singleByteBuffer = new byte[1];
    	}
    	singleByteBuffer[0] = input;
        digest.update(singleByteBuffer, 0, 1);
    }

    public final void update(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }
}
