package com.solrator.identityGuard.mobile.client;

import java.math.BigInteger;
import java.util.Base64;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

/**
 * Standard Base64 ('+', '/', '=' padding) and the text helpers of the client code.
 */
public class Base64Codec
{
  /**
   * Encodes data as one line when lineLength is 0, else as lines of lineLength characters
   * joined by '\n'. The flag is unused: every caller passes false.
   */
  public static String encode(byte[] data, boolean flag, int lineLength)
  {
    String text = Base64.getEncoder().encodeToString(data);
    if (lineLength <= 0) {
      return text;
    }
    StringBuilder lines = new StringBuilder(text.length() + text.length() / lineLength);
    for (int i = 0; i < text.length(); i += lineLength) {
      if (i > 0) {
        lines.append('\n');
      }
      lines.append(text, i, Math.min(text.length(), i + lineLength));
    }
    return lines.toString();
  }

  /**
   * Decodes standard Base64, skipping line breaks; the padding may be left out.
   */
  public static byte[] decode(String text)
  {
    return Base64.getDecoder().decode(removeChar(removeChar(text, '\n'), '\r'));
  }

  /**
   * Returns text without any occurrence of c.
   */
  public static String removeChar(String text, char c)
  {
    return text.replace(String.valueOf(c), "");
  }

  /**
   * An OCRA numeric question (RFC 6287 "QN"): the decimal number as hex digits, a '0'
   * appended when their count is odd, as bytes.
   */
  public static byte[] toChallengeBytes(String challenge)
  {
    String hex = new BigInteger(challenge, 10).toString(16);
    if (hex.length() % 2 != 0) {
      hex += "0";
    }
    return GeneralUtils.convertHexStringToByteArray(hex);
  }
}
