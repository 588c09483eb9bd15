/*
 * Builds 64-byte seeds for PseudoRandom by hashing timing, memory, environment and random bytes
 * into a digest and stretching the result with PBKDF2. On first use, seedWith creates one shared
 * PseudoRandom seeded from entropy that gatherEntropy collects in the static entropyDigest. Each
 * returned seed then hashes fresh time and memory readings around 64 bytes drawn from that shared
 * generator. deriveKey is the last step for both kinds of seed.
 */
package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.TimeZone;

/**
 * Gathers entropy from the runtime environment and timing, and expands it
 * into seeds for the PseudoRandom class.
 */
final class SeedGenerator {

	/**
	 * Returns 64 bytes, exactly the minimum PseudoRandom.seedState accepts (BLOCK_SIZE * 4 = 16 *
	 * 4).
	 */
	static byte[] randomSeed() {
		return seedWith(null);
	}

	/**
	 * The digest's output becomes the PBKDF2 password, with a fixed salt of bytes 0 through 15 and
	 * two iterations, so equal digest input gives an equal key. For length 64 with a 32-byte MAC,
	 * kdf derives two blocks and keeps all 32 bytes of the last.
	 */
	static byte[] deriveKey(Digest digest, int length) {		
        // stretch the digest output to the requested length
        Pbkdf2 pbkdf = new Pbkdf2();
        pbkdf.setPrf(new HmacSha256());        
        
        byte[] password = digest.digest();
        
        byte[] salt = new byte[16];
        for (int i = 0; i < 16; i++)
        	salt[i] = (byte) i;
        return pbkdf.kdf(password, salt, 2, length);

    }

    static byte[] seedWith(byte[] explicit) {
        // The check and the creation run under the entropyDigest lock, so concurrent first calls
        // build one shared generator and do not interleave their writes to the static digest.
        synchronized (entropyDigest) {
            if (sharedPrng == null) {
            	sharedPrng = new PseudoRandom(gatherEntropy(), true /* automatically re-seed */);
            }
        }

        Digest digest = new Sha256Digest();
        feedTimeAndMemory(digest);
        mixRandomBytes(digest);
        feedTimeAndMemory(digest);
        if (explicit != null) {
        	// The caller's array is handed to GeneralUtils.wipe once it is hashed, so callers
        	// should treat it as consumed.
        	feedBytes(digest, explicit);
            feedTimeAndMemory(digest);
        }
        return deriveKey(digest, 64);
    }

    private static void feedTimeAndMemory(Digest digest) {
        Thread.yield();
        feedLong(digest, System.currentTimeMillis());
        feedLong(digest, Runtime.getRuntime().freeMemory());
    }

    private static void feedBytes(Digest d, byte[] b) {
    	d.update(b);
    	GeneralUtils.wipe(b);
	}

	/**
	 * Writes the value as eight bytes, most significant first; feedLong(d, 1) adds seven zero
	 * bytes and then 1.
	 */
	private static void feedLong(Digest d, long value) {		
        d.update((byte)(value >>> 56));
        d.update((byte)(value >>> 48));
        d.update((byte)(value >>> 40));
        d.update((byte)(value >>> 32));

        d.update((byte)(value >>> 24));
        d.update((byte)(value >>> 16));
        d.update((byte)(value >>> 8 ));
        d.update((byte) value);
    }

    private static Digest entropyDigest = new Sha256Digest();
    private static byte[] emptyKey = new byte[]{};

    /**
     * Each char goes in as two bytes, high byte first, followed by the string's identity hash. A
     * null string adds only a single zero byte.
     */
    private static void feedString(Digest d, String a) {
        if (a == null) {
        	d.update((byte) 0);
            return;
        }
        for (int i = 0, l = a.length(); i < l; i++) {
            char c = a.charAt(i);
            d.update((byte)(c >>> 8));
            d.update((byte) c);
        }
        feedLong(d, System.identityHashCode(a));
    }

    /**
     * Null is fed as the text "null". Otherwise the object's toString text is fed, then the
     * identity hashes of both the text and the object.
     */
    private static void feedObject(Digest d, Object a) {
        if (a == null) {
        	feedString(d, "null");
            return;
        }
        feedString(d, a.toString());
        feedLong(d, System.identityHashCode(a));
    }

	private static PseudoRandom sharedPrng = null;

	/**
     * Collects environment and timing entropy into the shared digest and
     * expands it into a 64-byte seed.
     */
    private static byte[] gatherEntropy() {
        final int LOOP_COUNT = 5;

        feedTimeAndMemory(entropyDigest);
        feedEnvironment();
        feedTimeAndMemory(entropyDigest);
        entropyDigest.update(emptyKey);
        {
            byte[] systemSeed = new byte[64];
            new SecureRandom().nextBytes(systemSeed);
            feedBytes(entropyDigest, systemSeed);
        }
        // count how often the clock is read until it ticks
        for (int l = 0; l < LOOP_COUNT; l++) {
            long t = System.currentTimeMillis();
            int n = 0;
            do {
                n++;
            } while (t == System.currentTimeMillis());
            Digest digest = entropyDigest;
            feedLong(digest, n);
            feedLong(digest, t);
        }
        
        return deriveKey(entropyDigest, 64);
    }


    private static void feedEnvironment() {
        try {
            Digest digest = entropyDigest;
            feedString(digest, System.getProperty("microedition.encoding"));
            feedString(digest, System.getProperty("microedition.configuration"));
            feedString(digest, System.getProperty("microedition.profiles"));
            feedString(digest, System.getProperty("microedition.platform"));
            feedString(digest, System.getProperty("microedition.locale"));
            feedString(digest, System.getProperty("microedition.jtwi.version"));
            feedString(digest, System.getProperty("microedition.media.version"));
            feedString(digest, System.getProperty("microedition.pim.version"));
            feedString(digest, System.getProperty("microedition.smartcardslots"));
            feedString(digest, System.getProperty("microedition.global.version"));

            feedString(digest, System.getProperty("browser.useragent"));
        } catch (Throwable e) {	
        	Digest digest = entropyDigest;
            feedObject(digest, e);
        }

        Runtime runtime = Runtime.getRuntime();
        {
            Digest digest = entropyDigest;
	        long totalMemory = runtime.totalMemory();
	
	        feedLong(digest, totalMemory);
        
	        Random rng = new Random();
	        feedLong(digest, rng.nextInt());
	        feedObject(digest, rng);
        }
        feedObject(entropyDigest, TimeZone.getDefault());

        Thread ct = Thread.currentThread();
        {
            Digest digest = entropyDigest;
            feedString(digest, ct.getName());
            feedLong(digest, ct.getPriority());
        }
    }


	private static void mixRandomBytes(Digest digest)
    {
        byte[] kData = new byte[64];
        sharedPrng.nextBytes(kData);
    	feedBytes(digest, kData);
    }


}
