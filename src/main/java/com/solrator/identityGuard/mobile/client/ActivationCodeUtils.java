/*
 * Parses and checks decimal activation and confirmation codes, each ending in a Luhn-style check
 * digit, and builds the confirmation code shown to the user. parseActivationCode turns a 16-digit
 * code into seven bytes, and the last of these carries the option, OTP-length and PIN flags.
 * createActivation derives a key by PBKDF2 over those bytes, a random two-byte nonce and any
 * payload, together with the decoded PIN. It takes a 13-bit HMAC-SHA256 value from that key and
 * packs the value and the nonce into a ten-digit display code. validateCode checks codes of that
 * ten-digit form.
 */
package com.solrator.identityGuard.mobile.client;

import com.solrator.identityGuard.mobile.client.crypto.Hmac;
import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;
import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;

public class ActivationCodeUtils
{
  /**
   * Walks numDigits digits from the lowest up, replacing every other digit, starting with the
   * lowest, by the digit sum of its double, and returns what brings the total to a multiple of
   * ten. For example, num 12 with numDigits 9: 2 becomes 4, 1 stays 1 and the seven leading zeros
   * add nothing, so the sum is 5 and the check digit is 5. Digits above numDigits are ignored.
   */
  public static int computeCheckDigit(long num, int numDigits)
  {
    long tmpNum = num;
    int sum = 0;
    boolean doDouble = true;
    while (numDigits-- > 0)
    {
      int digit = (int)(tmpNum % 10L);
      tmpNum /= 10L;
      if (doDouble) {
        digit = doubledDigits[digit];
      }
      sum += digit;
      doDouble = !doDouble;
    }
    int check = sum % 10;
    if (check > 0) {
      check = 10 - check;
    }
    return check;
  }
  
  // Returns a 13-bit value taken from the last two bytes of the HMAC
  private static int deriveHmacCode(byte[] key, String code)
  {
    String bytesStr = Base64Codec.removeChar(code, '-');
    byte[] codeBytes = Base64Codec.decode(bytesStr);
    Hmac hmac = new HmacSha256();
    hmac.init(key);
    hmac.update(codeBytes, 0, codeBytes.length);
    byte[] hash = hmac.doFinal();
    // Keeping five bits of the second-to-last byte puts the result in the range 0..8191.
    int result = hash[(hash.length-2)] & 0x1F;
    result <<= 8;
    result |= hash[(hash.length-1)] & 0xFF;
    return result;
  }
  
  /**
   * Dashes are stripped before the length check, so "12345-67890" counts as ten digits. The last
   * character is the check digit, and the rest must parse as a non-negative long whose computed
   * check digit matches; otherwise an IllegalArgumentException names the reason.
   */
  private static long parseCodeNumber(String code, int numDigits)
    throws IllegalArgumentException
  {
    code = Base64Codec.removeChar(code, '-');
    if (code.length() != numDigits) {
      throw new IllegalArgumentException("Given code does not have the correct number of digits");
    }
    String numStr = code.substring(0, code.length() - 1);
    char checkDigitChar = code.charAt(code.length() - 1);
    int checkDigit;
    if (('0' <= checkDigitChar) && (checkDigitChar <= '9')) {
      checkDigit = checkDigitChar - '0';
    } else {
      throw new IllegalArgumentException("'" + checkDigitChar + "' is not a valid check digit");
    }
    long num;
    try
    {
      num = Long.parseLong(numStr);
      if (num < 0L) {
        throw new NumberFormatException();
      }
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("'" + code + "' is not a valid code; it is not a number");
    }
    // The check covers numDigits - 1 digits, so leading zeros in the string count as zero digits
    // and leave the result unchanged.
    int calculatedCheckDigit = computeCheckDigit(num, numDigits - 1);
    if (checkDigit != calculatedCheckDigit) {
      throw new IllegalArgumentException("'" + code + "' is not a valid code; the check digit is incorrect");
    }
    return num;
  }
  
  public static ActivationCode parseActivationCode(String code)
  {
    // Sixteen digits are fifteen numeric digits plus the check digit; fifteen digits stay below
    // 2^50, so the value fits in the seven bytes filled below.
    long num = parseCodeNumber(code, 16);
    byte[] bytes = new byte[7];
    // Filling from the end makes the array big-endian, so bytes[6] holds the lowest eight bits,
    // which carry the flags read next.
    for (int i = bytes.length - 1; i >= 0; i--)
    {
      long val = num & 0xFF;
      bytes[i] = (byte) val;
      num >>>= 8;
    }
    ActivationCode activationCode = new ActivationCode();
    activationCode.setCode(code);
    // Bit 0 sets the option flag, bit 1 selects an eight-digit OTP instead of six, and bit 2 marks
    // that a PIN is required.
    if ((bytes[(bytes.length-1)] & 0x1) == 1) {
      activationCode.setHasOption(true);
    }
    if ((bytes[(bytes.length-1)] & 0x2) == 2) {
      activationCode.setOtpLength(8);
    } else if ((bytes[(bytes.length-1)] & 0x0) == 0) {
      activationCode.setOtpLength(6);
    } else {
      throw new IllegalArgumentException("'" + code + "' is not a valid activation code; invalid OTP length specified");
    }
    if ((bytes[(bytes.length-1)] & 0x4) == 4) {
      activationCode.setHasPin(true);
    } else {
      activationCode.setHasPin(false);
    }
    activationCode.setRawBytes(bytes);
    return activationCode;
  }
  
  public static ActivationResult createActivation(String rawPin, ActivationCode activationCode, RandomGeneratorIntf rng)
  {
    byte[] nonce = new byte[2];
    
    long val = 0L;
    int checksum;
    byte[] mac;
    do
    {
      rng.nextBytes(nonce);
      // Each pass draws a fresh nonce and uses it as salt next to the activation bytes and the
      // payload, so the key, checksum and nonce always belong together.
      byte[] key = deriveKeyWithSalt(rawPin, activationCode.getRawBytes(), nonce, activationCode.getPayloadBytes());
      checksum = deriveHmacCode(key, rawPin);
      // The derived key itself is returned as the result's mac.
      mac = key;
      
      // Packs the checksum above the two nonce bytes: checksum 3 with nonce {0x01, 0x02} gives
      // 3*65536 + 258 = 196866. With a 13-bit checksum the largest value is 536,870,911.
      val = checksum;
      for (byte b : nonce)
      {
        val <<= 8;
        val |= b & 0xFF;
      }
    } while (val >= 1000000000L);
    ActivationResult result = new ActivationResult();
    result.setNonce(nonce);
    result.setChecksum(checksum);
    result.setMac(mac);
    
    // The check digit covers exactly nine digits, which matches validateCode, since that parses
    // ten digits and checks the first nine.
    int checkDigit = computeCheckDigit(val, 9);
    StringBuilder sb = new StringBuilder();
    sb.append(String.valueOf(val));
    sb.append(checkDigit);
    String displayCode = sb.toString();
    // Left-pads with zeros to ten characters: val 12 with check digit 5 gives "125", padded to
    // "0000000125" and shown as "00000-00125".
    while (displayCode.length() < 10)
    {
      sb = new StringBuilder();
      sb.append("0");
      sb.append(displayCode);
      displayCode = sb.toString();
    }
    displayCode = insertSeparators(displayCode, 5, '-');
    result.setDisplayCode(displayCode);
    return result;
  }
  
  /**
   * Appends sep after every length characters except at the very end, so "0123456789" with length
   * 5 becomes "01234-56789"; an empty input gives an empty string.
   */
  public static String insertSeparators(String input, int length, char sep)
  {
    StringBuffer sb = new StringBuffer(input.length() + 4);
    for (int i = 1; i <= input.length(); i++)
    {
      char inputChar = input.charAt(i - 1);
      sb.append(inputChar);
      int mod = i % length;
      if ((mod == 0) && (i < input.length())) {
        sb.append(sep);
      }
    }
    return sb.toString();
  }
  
  /**
   * The PBKDF2 input is activationId followed by salt. The PIN has its dashes removed and is
   * Base64-decoded, and both go to the HMAC-SHA256-based Pbkdf2 with the fixed arguments 8 and 16.
   */
  static byte[] deriveKey(String rawPin, byte[] activationId, byte[] salt)
  {
    byte[] prfData = new byte[activationId.length + salt.length];
    System.arraycopy(activationId, 0, prfData, 0, activationId.length);
    System.arraycopy(salt, 0, prfData, activationId.length, salt.length);
    
    String bytesStr = Base64Codec.removeChar(rawPin, '-');
    byte[] codeBytes = Base64Codec.decode(bytesStr);
    HmacSha256 hmac = new HmacSha256();
    Pbkdf2 kdf = new Pbkdf2();
    kdf.setPrf(hmac);
    return kdf.kdf(prfData, codeBytes, 8, 16);
  }
  
  /**
   * Same derivation as deriveKey, with extraSalt appended after salt. A null or empty extraSalt
   * delegates to deriveKey, so both paths give the same key when there is no payload.
   */
  static byte[] deriveKeyWithSalt(String rawPin, byte[] activationId, byte[] salt, byte[] extraSalt)
  {
    if ((extraSalt == null) || (extraSalt.length == 0)) {
      return deriveKey(rawPin, activationId, salt);
    }
    byte[] prfData = new byte[activationId.length + salt.length + extraSalt.length];
    System.arraycopy(activationId, 0, prfData, 0, activationId.length);
    System.arraycopy(salt, 0, prfData, activationId.length, salt.length);
    System.arraycopy(extraSalt, 0, prfData, activationId.length + salt.length, extraSalt.length);
    
    String bytesStr = Base64Codec.removeChar(rawPin, '-');
    byte[] codeBytes = Base64Codec.decode(bytesStr);
    HmacSha256 hmac = new HmacSha256();
    Pbkdf2 kdf = new Pbkdf2();
    kdf.setPrf(hmac);
    return kdf.kdf(prfData, codeBytes, 8, 16);
  }
  
  /**
   * Throws IllegalArgumentException unless pin is ten digits, dashes ignored, with a correct check
   * digit over the first nine.
   */
  public static void validateCode(String pin)
  {
    parseCodeNumber(pin, 10);
  }
  
  /**
   * Index d holds the digit sum of 2*d; for example, 7 doubles to 14, whose digits sum to 5.
   */
  private static final int[] doubledDigits = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };
}
