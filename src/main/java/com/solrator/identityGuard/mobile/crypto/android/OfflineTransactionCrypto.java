package com.solrator.identityGuard.mobile.crypto.android;

import android.util.Base64;

import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.OfflineTransactionUrlParams;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.OTPProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stateless cryptographic helpers for offline transaction URLs: key derivation,
 * MAC computation and verification, and message decryption.
 */

public class OfflineTransactionCrypto {
  /**
   * Parts are appended in a fixed order: action, sn, enc, v. Only enc is URL-encoded. Action,
   * serial number and version go in as given. Example: an encrypted message "x+y/=" becomes
   * "enc=x%2By%2F%3D".
   */
  public static String buildTransactionUrl(OfflineTransactionUrlParams params) throws IdentityGuardMobileException {
    try {

      //Build action part of URL
      String actionUrl = "action=" + params.getAction() + "&";

      //Build SN part of URL
      String sn = formatSerialNumber(params.getSerialNumber());
      String snUrl = actionUrl + "sn=" + sn + "&";

      //Build enc part of URL.
      //enc will be the url-encoded encrypted message.
      String encEncMessage = URLEncoder.encode(params.getEncryptedMessage(), "UTF-8");
      String encUrl = snUrl + "enc=" + encEncMessage + "&";

      //Build version part of URL
      String versionUrl = encUrl + "v=" + params.getVersion();

      return versionUrl;
    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace();
      throw new IdentityGuardMobileException("Encoding exception while trying to verify MAC");
    }
  }

  /**
   * A serial number that already has any dash is returned unchanged, even if its grouping differs.
   * A null serial number throws NullPointerException.
   */
  private static String formatSerialNumber(String serialNumber) {
    if (!serialNumber.contains("-")) {
      // Group the serial number in blocks of 5 separated by dashes
      return IdentityProvider.formatCode(serialNumber, 5, '-');
    } else {
      return serialNumber;
    }
  }

  /**
   * Verifies that the given base64-encoded mac matches the mac computed from the message.
   *
   * @param mobileKey          the decrypted mobile key
   * @param message            the decrypted message
   * @param providedMac        the truncated, base64-encoded Hmac to compare against.
   * @return true if the macs match
   */
  public static boolean verifyMac(byte[] mobileKey, String message, String providedMac) throws IdentityGuardMobileException {
    // Now compute the Hmac from the its key (octets 16-47 of decrypted key material).
    byte[] macKey = Arrays.copyOfRange(mobileKey, 16, 48);
    // The MAC key is bytes 16..47 (32 bytes) of the mobile key. decryptMessage takes bytes 0..15
    // and 48..63, so the whole layout needs 64 bytes. copyOfRange zero-pads a shorter key and
    // throws if it is under 16 bytes.
    String computedMac = computeMac(macKey, message);

    if (computedMac == null) {
      throw new IdentityGuardMobileException("Failed to compute MAC based from encrypted URL.");
    }

    // Trim off whitespace and other control characters from the computed mac.
    computedMac = computedMac.trim();
    computedMac.replaceAll("\\p{C}", "");
    // The provided MAC must be exactly this text. computeMac encodes 12 bytes, which is 16 base64
    // characters with no '=' padding, plus the line terminator that trim() removes. A mismatch
    // throws, so this method never returns false.
    if (!computedMac.equals(providedMac)) {
      throw new MacMismatchException("Computed MAC does not match the provided MAC.");
    }

    return true;
  }

  /**
   * Derives the mobile key from the identity through the given OTP provider, using the
   * first 8 bytes of the decoded message as salt.
   *
   * @param identity     The identity to derive the key from.
   * @param otpProvider The provider that is using this function.
   * @param message      The base64-encoded message holding the salt.
   * @return The derived mobile key.
   */
  public static byte[] deriveKeyFromIdentity(Identity identity, OTPProvider otpProvider, String message) throws IdentityGuardMobileException {
    try {
      // The salt is the first 8 bytes of the decoded message, the same 8 bytes decryptMessage
      // skips. Invalid base64 throws IllegalArgumentException, which this method does not catch.
      byte[] decodedMessage = Base64.decode(message.getBytes("UTF-8"), Base64.NO_WRAP);
      int saltLength = 8;
      int iterations = 1000;
      int derivedBytesLength = 512;
      byte[] salt = Arrays.copyOfRange(decodedMessage, 0, saltLength);
      // The undecoded message text is passed along with the salt. A decoded message under 8 bytes
      // yields a zero-padded salt.
      byte[] derivedBytes = otpProvider.deriveKey(identity, message, salt, iterations, derivedBytesLength);
      return derivedBytes;
    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace();
      throw new IdentityGuardMobileException("Could not decode message");
    }
  }

  /**
   * Derives the mobile key from the password, using the first 8 bytes of the decoded
   * data as salt.
   *
   * @param pwd         The password to derive the key from.
   * @param encodedSalt The base64-encoded data holding the salt.
   * @return The derived mobile key, or null on an unexpected error.
   */
  public static byte[] deriveKeyFromEncodedSalt(byte[] pwd, String encodedSalt) throws IdentityGuardMobileException
  {
    try {
      // Only these 8 leading bytes are used. The rest of the decoded data is ignored here.
      byte[] dataBytes = Base64.decode(encodedSalt.getBytes("UTF-8"), Base64.DEFAULT);
      int saltLength = 8;
      byte[] salt = Arrays.copyOfRange(dataBytes, 0, saltLength);
      return pbkdf2Derive(pwd, salt);
    } catch (UnsupportedEncodingException uee) {
      throw new IdentityGuardMobileException("Unsupported encoding for encoded data\n" + uee.getMessage());
    } catch (IllegalArgumentException e) {
      // This catch must stay ahead of catch (Exception), or bad base64 would fall through to the
      // null return.
      throw new BadBase64EncodingException("Bad Base-64 encoding.\n" + e.getMessage());
    } catch (Exception e) {
      // Any other failure returns null instead of throwing, so callers must check for null.
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Uses the same 1000 iterations as deriveKeyFromIdentity. The 64 matches the 64-byte layout that
   * verifyMac and decryptMessage slice.
   */
  public static byte[] pbkdf2Derive(byte[] pwd, byte[] salt) {
    Pbkdf2 pbkdf2 = new Pbkdf2();
    pbkdf2.setPrf(new HmacSha256());
    return pbkdf2.kdf(pwd, salt, 1000, 64);
  }

  /**
   * Any failure, including a wrong key that shows up as bad padding, is rethrown carrying only the
   * cause's message. The IV must be 16 bytes.
   */
  public static byte[] aesDecrypt(byte[] key, byte[] iv, byte[] message) throws IdentityGuardMobileException {
    try {
      SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
      IvParameterSpec ivCbcSpec = new IvParameterSpec(iv);

      Cipher cipher;
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

      cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivCbcSpec);
      byte[] decryptedIn = cipher.doFinal(message);
      return decryptedIn;
    } catch (Exception e) {
      throw new IdentityGuardMobileException("Error decrypting message.\n" + e.getMessage());
    }
  }

  /**
   * Computes the HMAC-SHA256 of the message and keeps its first 12 bytes.
   *
   * @param key     the key to be used in the Hmac.
   * @param message the message we are taking the Hmac of.
   * @return the base64 encoded, truncated Hmac.
   */
  public static String computeMac(byte[] key, String message) throws IdentityGuardMobileException {
    // Compute HMAC_SHA256 using the supplied HMAC key.
    try {
      // HMAC-SHA256 gives 32 bytes, and only the first 12 (96 bits) are kept. The message is MACed
      // as UTF-8, so both sides must hash the same text.
      Mac mac = Mac.getInstance("HmacSHA256");
      SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
      mac.init(secretKey);
      byte[] out = mac.doFinal(message.getBytes("UTF-8"));

      // Now trim the Hmac -- take first 12 bytes, and base64 encode.
      byte[] mac96 = Arrays.copyOfRange(out, 0, 12);
      // Base64.DEFAULT appends a line terminator after the 16 characters.
      String mac64 = new String(Base64.encode(mac96, Base64.DEFAULT));
      return mac64;
    } catch (InvalidKeyException e) {
      throw new IdentityGuardMobileException("Invlaid HMAC key.\n" + e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      throw new IdentityGuardMobileException("Invlaid algorithm.\n" + e.getMessage());
    } catch (UnsupportedEncodingException e) {
      throw new IdentityGuardMobileException("Unsupported encoding..\n" + e.getMessage());
    }
  }

  /**
   * Decrypts the base64-encoded message with AES-CBC. The key is octets 0-15 and the IV
   * octets 48-63 of the mobile key; the first 8 bytes of the decoded message are skipped.
   *
   * @param mobileKey           the decrypted mobile key
   * @param encryptedMessageB64 the base64-encoded encrypted message.
   * @return The decrypted message.
   */
  public static byte[] decryptMessage(byte[] mobileKey, String encryptedMessageB64) throws IdentityGuardMobileException {
    // The 16-byte key selects AES-128. The IV is bytes 48..63, and bytes 16..47 are left for the
    // MAC.
    byte[] key = Arrays.copyOfRange(mobileKey, 0, 16);
    byte[] iv = Arrays.copyOfRange(mobileKey, 48, 64);

    try {
      byte[] encMessage = Base64.decode(encryptedMessageB64.getBytes("UTF-8"), Base64.NO_WRAP);
      // The first 8 decoded bytes are the salt, and the ciphertext is the rest. If fewer than 8
      // bytes decode, copyOfRange throws IllegalArgumentException, which is reported as bad
      // base64.
      byte[] messageBytes = Arrays.copyOfRange(encMessage, 8, encMessage.length);
      messageBytes = aesDecrypt(key, iv, messageBytes);
      return messageBytes;
    } catch (UnsupportedEncodingException uee) {
      throw new IdentityGuardMobileException("Error encoding encrypted bytes.\n" + uee.getMessage());
    } catch (IllegalArgumentException e) {
      throw new BadBase64EncodingException("Bad Base-64 encoding.\n" + e.getMessage());
    }
  }
}
