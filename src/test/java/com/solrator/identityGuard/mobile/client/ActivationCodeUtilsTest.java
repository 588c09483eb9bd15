/*
 * Checks the check digit, the format rules and the flag bits of serial numbers and activation
 * codes. withCheck builds a valid code by appending ActivationCodeUtils's own check digit to a
 * zero-padded number. Each test starts from a code that must pass, then breaks one rule and
 * expects IdentityProvider to reject it. The flag test reads the OTP length and the option flag
 * from the low three bits of the number.
 */
package com.solrator.identityGuard.mobile.client;

import static org.junit.Assert.*;

import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import org.junit.Test;

public class ActivationCodeUtilsTest {

  /**
   * Pads n to the given width and appends its check digit, so withCheck(42, 9) gives "000000042"
   * plus one digit: a 10-character serial that keeps its leading zeros.
   */
  private static String withCheck(long n, int digits) {
    String s = String.format("%0" + digits + "d", n);
    return s + ActivationCodeUtils.computeCheckDigit(n, digits);
  }

  /**
   * Any exception counts as a rejection; reaching the end of the try means the validator accepted
   * the code, so the test fails with that code in the message.
   */
  private static void assertRejected(boolean serial, String code) {
    try {
      if (serial) IdentityProvider.validateSerialNumber(code);
      else IdentityProvider.validateActivationCode(code);
    } catch (Exception expected) {
      return;
    }
    fail("accepted " + code);
  }

  @Test
  public void checkDigitIsLuhn() {
    // The Luhn check digit of 7992739871 is 3, so matching it shows the check digit is computed as
    // a Luhn digit over all ten places.
    assertEquals(3, ActivationCodeUtils.computeCheckDigit(7992739871L, 10));
  }

  @Test
  public void validCodesPassAndMalformedOnesFail() throws Exception {
    String serial = withCheck(123456789L, 9);
    IdentityProvider.validateSerialNumber(serial);
    // The same serial split by a hyphen after its fifth digit must still validate.
    IdentityProvider.validateSerialNumber(serial.substring(0, 5) + "-" + serial.substring(5));
    IdentityProvider.validateSerialNumber(withCheck(42L, 9)); // leading zeros
    String act = withCheck(123456789012345L, 15);
    IdentityProvider.validateActivationCode(act);

    // Adds 1 modulo 10 to the correct check digit, so '9' becomes '0' and the replacement always
    // differs from the correct digit.
    char wrong = (char) ('0' + (serial.charAt(9) - '0' + 1) % 10);
    assertRejected(true, serial.substring(0, 9) + wrong);
    assertRejected(true, serial + "0");
    assertRejected(true, "12345a7890");
    assertRejected(true, "123456789x");
    wrong = (char) ('0' + (act.charAt(15) - '0' + 1) % 10);
    assertRejected(false, act.substring(0, 15) + wrong);
    // Dropping the first digit leaves 15 characters, one short of the activation code length.
    assertRejected(false, act.substring(1));
    assertRejected(false, "12345678901234z" + act.charAt(15));
  }

  @Test
  public void activationCodeFlagsComeFromLowBits() {
    // Clearing the low three bits lets base | c[0] set exactly the flag bits under test and
    // nothing else.
    long base = 123456789012344L & ~7L;
    // Each row is flags, expected OTP length, expected option: bit 0 gives the option, bit 1
    // selects 8 digits over 6, and flags 4 set bit 2, which changes neither.
    int[][] cases = {{0, 6, 0}, {1, 6, 1}, {2, 8, 0}, {3, 8, 1}, {4, 6, 0}};
    for (int[] c : cases) {
      ActivationCode ac = ActivationCodeUtils.parseActivationCode(withCheck(base | c[0], 15));
      assertEquals("flags " + c[0], c[1], ac.getOtpLength());
      assertEquals("flags " + c[0], c[2] == 1, ac.isHasOption());
      // The low byte of the number, flags included, is raw byte 6.
      assertEquals((byte) (base | c[0]), ac.getRawBytes()[6]);
    }
  }
}
