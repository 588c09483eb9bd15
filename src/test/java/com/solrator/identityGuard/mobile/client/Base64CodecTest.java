/*
 * Compares Base64Codec with the JDK encoder and decoder. It covers wrapping at 75 characters,
 * decoding across "\n" and "\r\n" breaks, decoding without padding, character removal, and the
 * OCRA numeric-question encoding.
 */
package com.solrator.identityGuard.mobile.client;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Base64;
import java.util.HexFormat;
import org.junit.Test;

public class Base64CodecTest {

  @Test
  public void encodeWrapsLinesAndRoundTrips() {
    // 57 bytes encode to 76 characters, one more than a line holds; 60 bytes give 80 characters
    // and 100 bytes give 136, so each length wraps once.
    for (int n : new int[] {57, 60, 100}) {
      byte[] data = new byte[n];
      for (int i = 0; i < n; i++) data[i] = (byte) (i * 37 + 11);
      String jdk = Base64.getEncoder().encodeToString(data);

      String wrapped = Base64Codec.encode(data, false, 75);
      String[] lines = wrapped.split("\n", -1);
      // The expected count is the ceiling of length over 75, e.g. 76 characters give (76 + 74) /
      // 75 = 2 lines, the second holding one character.
      assertEquals("line count for " + n, (jdk.length() + 74) / 75, lines.length);
      for (int i = 0; i < lines.length - 1; i++) assertEquals(75, lines[i].length());
      // split with limit -1 keeps a trailing empty piece, so this fails if a '\n' is ever appended
      // after the last line.
      assertTrue(lines[lines.length - 1].length() > 0);
      assertEquals(jdk, wrapped.replace("\n", ""));
      assertEquals(jdk, Base64Codec.encode(data, false, 0));

      assertArrayEquals(data, Base64Codec.decode(wrapped));
      assertArrayEquals(data, Base64Codec.decode(wrapped.replace("\n", "\r\n")));
      assertArrayEquals(data, Base64Codec.decode(jdk));
    }
  }

  @Test
  public void decodeAcceptsMissingPadding() {
    // Ten characters carry 60 bits, which decode to 7 whole bytes; the last 4 bits are dropped.
    assertEquals(7, Base64Codec.decode("1234567890").length);
    for (String s : new String[] {"1234567890", "123456789012345", "1234567890123456"}) {
      // Appends (4 - len % 4) % 4 '=' signs: 2 for the 10-character string, 1 for 15, none for 16.
      String padded = s + "==".substring(0, (4 - s.length() % 4) % 4);
      assertArrayEquals(s, Base64.getDecoder().decode(padded), Base64Codec.decode(s));
    }
  }

  @Test
  public void removeCharDropsEveryOccurrence() {
    assertEquals("1234567890123456", Base64Codec.removeChar("1234-5678-9012-3456", '-'));
  }

  @Test
  public void toChallengeBytesPadsOddHexWithTrailingZero() {
    // 22222222 = 0x153158E (7 hex digits), 12345678 = 0xBC614E (6), 0 -> "0" -> "00"
    for (String q : new String[] {"22222222", "12345678", "00000000"}) {
      // The expected bytes are built independently with HexFormat, which parses the padded hex
      // string.
      String hex = new BigInteger(q).toString(16);
      if (hex.length() % 2 == 1) hex += "0";
      assertArrayEquals(q, HexFormat.of().parseHex(hex), Base64Codec.toChallengeBytes(q));
    }
    // The trailing zero ends up in the low nibble of the last byte, 0xE0; the first byte stays
    // 0x15.
    assertArrayEquals(new byte[] {0x15, 0x31, 0x58, (byte) 0xE0},
        Base64Codec.toChallengeBytes("22222222"));
  }
}
