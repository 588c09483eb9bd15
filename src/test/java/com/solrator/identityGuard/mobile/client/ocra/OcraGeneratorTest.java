/*
 * Checks OcraGenerator against the RFC 4226, RFC 6238 and RFC 6287 results listed in the tests.
 * hotp is called with counters and 30-second time steps. generate runs OCRA suites whose question
 * is built by Base64Codec.toChallengeBytes, so the pair is tested together.
 */
package com.solrator.identityGuard.mobile.client.ocra;

import static org.junit.Assert.*;

import com.solrator.identityGuard.mobile.client.Base64Codec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;

public class OcraGeneratorTest {
  /**
   * KEY20 is the 20-byte ASCII key used with SHA-1, KEY32 the 32-byte key used with SHA-256.
   */
  private static final byte[] KEY20 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] KEY32 =
      "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);

  @Test
  public void hotpMatchesRfc4226AndRfc6238() {
    String[] rfc4226 = {"755224", "287082", "359152", "969429", "338314",
        "254676", "287922", "162583", "399871", "520489"};
    for (int c = 0; c < rfc4226.length; c++) {
      // The counter c is the moving factor, truncated to 6 digits.
      assertEquals("counter " + c, rfc4226[c], OcraGenerator.hotp("HmacSHA1", KEY20, c, 6));
    }
    // RFC 6238, SHA-256, 8 digits, 30 s steps
    long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
    // The time step is seconds divided by 30, e.g. 59 / 30 = 1 and 1111111109 / 30 = 37037036.
    String[] totp = {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"};
    for (int i = 0; i < times.length; i++) {
      assertEquals("T=" + times[i], totp[i],
          OcraGenerator.hotp("HmacSHA256", KEY32, times[i] / 30, 8));
    }
    // RFC 6238, SHA-1: a code with a leading zero keeps all 8 digits
    assertEquals("07081804", OcraGenerator.hotp("HmacSHA1", KEY20, 1111111109L / 30, 8));
  }

  @Test
  public void ocraMatchesRfc6287QuestionSuites() throws Exception {
    String[] sha1 = {"237653", "243178", "653583", "740991", "608993",
        "388898", "816933", "224598", "750600", "294470"};
    for (int i = 0; i < 10; i++) {
      // The question is digit i eight times, e.g. "33333333", turned into hex bytes as the QN08
      // suite requires; the SHA-1 suite has no PIN, so null is passed.
      String q = String.valueOf(i).repeat(8);
      assertEquals("Q=" + q, sha1[i], OcraGenerator.generate("OCRA-1:HOTP-SHA1-6:QN08",
          KEY20, Base64Codec.toChallengeBytes(q), null));
    }
    // SHA-256 with PIN hash; Q=11111111 gives a code with a leading zero
    byte[] pin = MessageDigest.getInstance("SHA-1").digest("1234".getBytes(StandardCharsets.US_ASCII));
    String[] sha256 = {"83238735", "01501458", "17957585", "86776967", "86807031"};
    // The PSHA1 suite takes the SHA-1 hash of the PIN, computed once above and passed to every
    // call.
    for (int i = 0; i < sha256.length; i++) {
      String q = String.valueOf(i).repeat(8);
      assertEquals("Q=" + q, sha256[i], OcraGenerator.generate("OCRA-1:HOTP-SHA256-8:QN08-PSHA1",
          KEY32, Base64Codec.toChallengeBytes(q), pin));
    }
  }
}
