package com.solrator.identityGuard.mobile.client.crypto;

/**
 * Mixes the device fingerprint into the master seed to give the password of the key derivation.
 */
public class KeyMixer
{
    /**
     * Returns HMAC-SHA256 of the fingerprint keyed by the seed, as a new array; neither argument
     * is changed, and an empty fingerprint is allowed.
     */
    public static byte[] mix(byte[] seed, byte[] fingerprint)
    {
        Hmac hmac = new HmacSha256();
        hmac.init(seed);
        hmac.update(fingerprint, 0, fingerprint.length);
        return hmac.doFinal();
    }
}
