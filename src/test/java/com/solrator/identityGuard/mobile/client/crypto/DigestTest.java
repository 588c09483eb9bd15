/*
 * Checks the SHA-1, SHA-256, HMAC-SHA256 and PBKDF2 classes against the JDK's MessageDigest, Mac
 * and SecretKeyFactory. Inputs use the lengths listed in LENGTHS. One digest object serves every
 * length, so state left over after digest() would show as a mismatch at the next length.
 */
package com.solrator.identityGuard.mobile.client.crypto;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** Lengths 55..65 straddle the padding limit (55/56) and the 64-byte block / HMAC key size. */
public class DigestTest {
  private static final int[] LENGTHS = {55, 56, 63, 64, 65};

  /**
   * Deterministic bytes; the seed shifts the pattern so key and message differ at the same length.
   */
  private static byte[] data(int n, int seed) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
    return b;
  }

  @Test
  public void digestsMatchJdk() throws Exception {
    Digest sha1 = new Sha1Digest(), sha256 = new Sha256Digest(); // reused: digest() resets
    for (int n : LENGTHS) {
      byte[] in = data(n, 7);
      // A fresh JDK MessageDigest is taken for every comparison, so only the class under test
      // carries state between lengths.
      assertArrayEquals("SHA-1 " + n, MessageDigest.getInstance("SHA-1").digest(in), run(sha1, in));
      assertArrayEquals("SHA-256 " + n, MessageDigest.getInstance("SHA-256").digest(in), run(sha256, in));
    }
  }

  // first byte alone, then the rest: exercises the partial-block buffer
  private static byte[] run(Digest d, byte[] in) {
    d.update(in[0]);
    d.update(in, 1, in.length - 1);
    return d.digest();
  }

  @Test
  public void hmacSha256MatchesJdk() throws Exception {
    HmacSha256 hmac = new HmacSha256();
    for (int n : LENGTHS) {
      // The key has the same length as the message, so the 65-byte case is longer than the 64-byte
      // block and must be hashed down before use, as HMAC requires.
      byte[] key = data(n, 3), msg = data(n, 5);
      Mac jdk = Mac.getInstance("HmacSHA256");
      jdk.init(new SecretKeySpec(key, "HmacSHA256"));
      byte[] expected = jdk.doFinal(msg);
      hmac.init(key);
      hmac.update(msg, 0, n);
      assertArrayEquals("len " + n, expected, hmac.doFinal());
      hmac.update(msg, 0, n); // doFinal leaves the key in place
      assertArrayEquals("reuse " + n, expected, hmac.doFinal());
    }
  }

  @Test
  public void pbkdf2MatchesJdk() throws Exception {
    SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    byte[] salt = data(16, 1);
    for (int n : LENGTHS) {
      char[] pw = new char[n];
      // '!' plus at most 89 reaches 'z', so every character is printable ASCII and its US-ASCII
      // byte equals the byte the JDK derives from the char.
      for (int i = 0; i < n; i++) pw[i] = (char) ('!' + i % 90);
      byte[] pwBytes = new String(pw).getBytes("US-ASCII");
      // 40 bytes with 3 iterations: more than one 32-byte SHA-256 output, so Pbkdf2 must join two
      // blocks and truncate the second.
      byte[] expected = f.generateSecret(new PBEKeySpec(pw, salt, 3, 40 * 8)).getEncoded();
      // A new Pbkdf2 per length, given its PRF through setPrf before kdf is called.
      Pbkdf2 kdf = new Pbkdf2();
      kdf.setPrf(new HmacSha256());
      assertArrayEquals("len " + n, expected, kdf.kdf(pwBytes, salt, 3, 40));
    }
  }
}
