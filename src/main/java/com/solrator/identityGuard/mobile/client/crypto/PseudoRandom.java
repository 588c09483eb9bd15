package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

/**
 * This class generates pseudo-random byte streams using a SHA1-RNG algorithm.
 * <p>
 * 
 * The generator state is seeded with a single seed of at least 64 bytes. When
 * reseeding is enabled, the current time and free memory are mixed into each
 * generated block; timestamps collected by mixTimestamp() are mixed into the
 * state when the entropy buffer is full or before output is produced.
 */
public final class PseudoRandom implements RandomGeneratorIntf {
    private int[] state;
    private int[] sha1State;
    private boolean reseedEnabled;
    private int entropyOffset;
    private byte[] entropyBuffer;
    private byte[] outputBuffer;
    private int[] blockWords;
    private int outputOffset;


    /**
     * Constructor. Creates a pseudo-random number generator.
     * Initializes the entropy buffer and seeds the state of the
     * generator with a single seed chosen by the SeedGenerator.
     * Reseeding is enabled.
     */
    public PseudoRandom() {
        this.seedState(SeedGenerator.randomSeed());
        this.reseedEnabled = true;
    }


    /**
     * Constructor. Creates a pseudo-random number generator.
     * Initializes the entropy buffer and seeds the state of the
     * generator with the single seed provided.
     */
    PseudoRandom(byte[] newSeed, boolean reseedBoolean) throws IllegalArgumentException {
        this.seedState(newSeed);
        this.reseedEnabled = reseedBoolean;
    }

    /**
     * Helper to convert seed byte array into arrays for internal state representation.
     */
    private void seedState(byte[] newSeed) throws IllegalArgumentException {
        if (newSeed == null || newSeed.length < (BLOCK_SIZE * 4)) {
            throw new IllegalArgumentException("'seed' must contain at least " + BLOCK_SIZE * 4 + " bytes of data");
        }
        this.state = new int[STATE_WORDS];
        GeneralUtils.compressBytesToInts(newSeed, 0, this.state, 0, STATE_WORDS);
        this.sha1State = new int[SHA1_STATE_WORDS];
        this.blockWords = new int[SHA1_INPUT_WORDS];
        this.entropyBuffer = new byte[BLOCK_SIZE * 4];
        this.entropyOffset = 0;
    }

    /** Mixes the system time value into the entropy buffer. If the entropy buffer is
     filled, the seed for the SHA1-RNG is modified. */
    public synchronized void mixTimestamp() {
        long time = System.currentTimeMillis();
        for (int i = 0; i < 8; ++i) {
            this.entropyBuffer[this.entropyOffset + i] = (byte)(0xFF & time);
            time >>>= 8;
        }
        this.entropyOffset += 8;
        // possibly reseeds the PRNG when the entropy buffer is filled
        if (this.entropyOffset >= this.entropyBuffer.length) {
            this.reseed(this.entropyBuffer);
            this.entropyOffset = 0;
        }
    }


    /**
     * Mixes the given bytes into the state of the generator.
     * Null or empty input is ignored.
     */
    public synchronized void reseed(byte[] newSeedBytes) {
        if (newSeedBytes == null || newSeedBytes.length == 0) {
            return;
        }
        Sha256Digest digest = new Sha256Digest();
        digest.update(newSeedBytes);
        byte[] expandedSeed = SeedGenerator.deriveKey(digest, BLOCK_SIZE * 4);
        for (int index = 0; index < STATE_WORDS; ++index) {
            this.state[index] ^= (expandedSeed[index << 2] << 24) | (expandedSeed[(index << 2) + 1] & 0xFF) << 16 | (expandedSeed[(index << 2) + 2] & 0xFF) << 8 | (expandedSeed[(index << 2) + 3] & 0xFF);
        }
    }

    /**
     * Generates the next 20-byte block of pseudo-random output using one
     * iteration of the SHA1 Pseudo-Random Number Generator (SHA1-RNG) algorithm,
     * and advances the state.
     */
    synchronized byte[] generateBlock() {
        System.arraycopy(this.state, 0, this.blockWords, 0, STATE_WORDS);
        long overflow = 0;
        if (this.reseedEnabled) {
            long sum = System.currentTimeMillis() + (this.state[BLOCK_SIZE - 1] & 0xFF_FF_FF_FFL);
            this.blockWords[BLOCK_SIZE - 1] = (int)sum;
            // Mix in system time and free memory size
            sum = (sum >>> 32) + (this.state[BLOCK_SIZE - 2] & 0xFF_FF_FF_FFL);
            this.blockWords[BLOCK_SIZE - 2] = (int)sum;
            long freeMemoryAmount = Runtime.getRuntime().freeMemory();

            sum = (sum >>> 32) + (freeMemoryAmount + (this.state[BLOCK_SIZE - 3] & 0xFF_FF_FF_FFL));
            this.blockWords[BLOCK_SIZE - 3] = (int)sum;
            sum = (sum >>> 32) + (this.state[BLOCK_SIZE - 4] & 0xFF_FF_FF_FFL);
            this.blockWords[BLOCK_SIZE - 4] = (int)sum;

            overflow = sum >>> 32;
            for (int index = BLOCK_SIZE - 5; index >= 0 && overflow != 0; --index) {
                overflow += (this.state[index] & 0xFF_FF_FF_FFL);
                this.blockWords[index] = (int)overflow;
                overflow >>>= 32;
            }
        }

        // run the SHA-1 compression over the block
        this.sha1State[0] = INITIAL_A;
        this.sha1State[1] = INITIAL_B;
        this.sha1State[2] = INITIAL_C;
        this.sha1State[3] = INITIAL_D;
        this.sha1State[4] = INITIAL_E;

        Sha1Digest.processBlock(this.sha1State, this.blockWords, null, 0);
        if (this.outputBuffer == null) {
            this.outputBuffer = new byte[SHA1_STATE_WORDS << 2];
        }
        GeneralUtils.spreadIntsToBytes(this.sha1State, this.outputBuffer, 0);

        // add the output plus one into the low words of the state
        overflow = 1;
        for (int index = 0; index < SHA1_STATE_WORDS; ++index) {
            overflow += (this.sha1State[SHA1_STATE_WORDS - (index + 1)] & 0xFF_FF_FF_FFL) + (this.state[BLOCK_SIZE - index - 1] & 0xFF_FF_FF_FFL);
            this.state[BLOCK_SIZE - index - 1] = (int)overflow;
            overflow >>>= 32;
        }
        if (overflow != 0) {
            for (int index = BLOCK_SIZE - SHA1_STATE_WORDS - 1; index >= 0 && ++this.state[index] == 0; --index) { }
        }
        return this.outputBuffer;
    }

    @Override
    public final synchronized void nextBytes(byte[] buffer) throws SecurityException {
        if (buffer == null) {
            return;
        }

        // if system entropy exists in buffer, reseed
        if (this.entropyOffset > 0) {
            this.reseed(this.entropyBuffer);
            this.entropyOffset = 0;
        }
        // bootstrap the generator
        if (this.outputBuffer == null) {
            this.generateBlock();
            this.outputOffset = SHA1_STATE_WORDS << 2;
        }

        int byteCount = buffer.length;
        int availableSpace = (SHA1_STATE_WORDS << 2) - this.outputOffset;
        int bufferOffset = 0;
        while (byteCount != 0) {
            if (availableSpace > 0) {
                if (byteCount <= availableSpace) {
                    // write remaining random data to buffer
                    System.arraycopy(this.outputBuffer, this.outputOffset, buffer, bufferOffset, byteCount);
                    this.outputOffset += byteCount;
                    break;
                }

                // write all available random data to buffer
                System.arraycopy(this.outputBuffer, this.outputOffset, buffer, bufferOffset, availableSpace);
                bufferOffset += availableSpace;
                byteCount -= availableSpace;
                this.outputOffset += availableSpace;
            }
            // generate the next random block
            this.generateBlock();
            this.outputOffset = 0;
            availableSpace = SHA1_STATE_WORDS << 2;
        }
    }

    private final static int BLOCK_SIZE = 16;
    private final static int STATE_WORDS = 16;
    private final static int SHA1_INPUT_WORDS = 16;
    private final static int SHA1_STATE_WORDS = 5;
    private final static int INITIAL_A = 0x67_45_23_01;
    private final static int INITIAL_B = 0xEF_CD_AB_89;
    private final static int INITIAL_C = 0x98_BA_DC_FE;
    private final static int INITIAL_D = 0x10_32_54_76;
    private final static int INITIAL_E = 0xC3_D2_E1_F0;
}
