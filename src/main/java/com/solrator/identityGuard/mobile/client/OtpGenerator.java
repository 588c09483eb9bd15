/*
 * Produces one-time passwords for an identity, preferring a third-party OTP provider and otherwise
 * computing a time-based HOTP from the identity's seed. Also offers an HMAC-SHA256 helper that
 * takes and returns Base64 text, and a bounded random integer drawn by rejection sampling.
 */
package com.solrator.identityGuard.mobile.client;

import android.content.Context;

import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.mobile.client.ocra.OcraGenerator;
import com.solrator.identityGuard.mobile.sdk.GeneralUtils;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;

public class OtpGenerator
{
  /**
   * A four-byte scratch buffer shared by every call; nextBoundedInt is synchronized so that
   * concurrent calls cannot overwrite it.
   */
  private static byte[] randomBuffer = null;
  
  public static synchronized int nextBoundedInt(RandomGeneratorIntf rng, int bound)
  {
    if (bound <= 1) {
      return 0;
    }
    if (randomBuffer == null) {
      randomBuffer = new byte[4];
    }
    int mask = 0;
    
    // Builds the smallest all-ones mask that covers bound - 1. For bound 6 the mask goes 1, 3, 7,
    // so masked values run from 0 to 7, and a 6 or 7 leads to another draw.
    for (int i = 1; i < bound; i <<= 1) {
      mask = mask << 1 | 0x1;
    }
    rng.nextBytes(randomBuffer);
    int val = GeneralUtils.compressBytesToInt(randomBuffer, 0);
    // Draw again until the masked value falls below the bound
    while (true)
    {
      int masked = val & mask;
      if (masked < bound) {
        return masked;
      }
      rng.nextBytes(randomBuffer);
      val = GeneralUtils.compressBytesToInt(randomBuffer, 0);
    }
  }
  
  public static String generateOtp(Context context, Identity id)
    throws IdentityGuardMobileException
  {
    ThirdPartyTokenManager tpm = id.getTokenManagerInstance();
    // A provider registered with the token manager takes over entirely, so the seed and OTP length
    // are not read on that path.
    if ((tpm != null) && (tpm.getOTPProvider() != null)) {
      return tpm.getOTPProvider().getOtp(id);
    }
    return generateTimeOtp(id.getSeed(), id.getOTPLength());
  }
  
  public static String computeHmacString(String input, byte[] seed)
  {
    byte[] inputBytes = Base64Codec.decode(input);
    HmacSha256 hmac = new HmacSha256();
    hmac.init(seed);
    hmac.update(inputBytes, 0, inputBytes.length);
    return Base64Codec.encode(hmac.doFinal(), false, 0);
  }
  
  public static String generateTimeOtp(byte[] seed, int otpLen)
  {
    // The counter is one less than the current period index, so the code belongs to the previous
    // validity period.
    long timeSteps = System.currentTimeMillis() / Identity.OTP_VALIDITY_PERIOD - 1L;
    return OcraGenerator.hotp("HmacSHA256", seed, timeSteps, otpLen);
  }
}
