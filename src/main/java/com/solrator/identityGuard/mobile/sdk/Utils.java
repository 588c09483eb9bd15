/*
 * Helpers for offline transactions and activation. They build URL query strings, derive a 64-byte
 * key with PBKDF2, check a truncated HMAC-SHA256 tag, decrypt with AES-CBC, and gunzip and parse
 * transaction details; they also decide right-to-left layout. verifyMac and decryptMessage both
 * take the 64-byte array that deriveKey returns and read fixed slices of it: 0–16 is the AES key,
 * 16–48 the HMAC key and 48–64 the IV.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.util.Base64;

import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * When non-null, both isRTL overloads return this value and ignore the locale. It is volatile
	 * so that a write from one thread is seen by others.
	 */
	private static volatile Boolean rtlOverride;

	/**
	 * Only the encrypted message is URL-encoded. The action, the formatted serial and the version
	 * are appended as they are.
	 */
	static String buildOfflineQuery(OfflineTransactionUrlParams parameters) throws IdentityGuardMobileException {
		try {
			String urlQuery = "action=" + parameters.getAction() + "&";
			urlQuery += "sn=" + formatSerial(parameters.getSerialNumber()) + "&";
			urlQuery += "enc=" + URLEncoder.encode(parameters.getEncryptedMessage(), "UTF-8") + "&";
			urlQuery += "v=" + parameters.getVersion();

			return urlQuery;
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardMobileException(
					"Encoding exception while trying to verify MAC.\n" + e.getMessage());
		}
	}

	static String buildActivationQuery(SecureOfflineActivationUrlParams parameters) throws IdentityGuardMobileException {
		try {
			String urlQuery = "action=" + parameters.getAction() + "&";
			urlQuery += "enc=" + URLEncoder.encode(parameters.getEncryptedMessage(), "UTF-8") + "&";
			urlQuery += "v=" + parameters.getVersion();

			return urlQuery;
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardMobileException(
					"Encoding exception while trying to verify MAC." + e.getMessage());
		}
	}

	/**
	 * A serial that already contains a dash is returned unchanged; any other serial is passed to
	 * IdentityProvider.formatCode with 5 and '-'.
	 */
	private static String formatSerial(String currentSerial) {
		if (!currentSerial.contains("-")) {
			currentSerial = IdentityProvider.formatCode(currentSerial, 5, '-');
		}

		return currentSerial;
	}

	/**
	 * Reads the GZIP stream in 32-byte chunks and decodes the whole result as UTF-8. Any
	 * IOException, including input that is not GZIP, becomes an IdentityGuardMobileException.
	 */
	static String unzip(byte[] gzippedBytes) throws IdentityGuardMobileException {
		GZIPInputStream zippedInputStream = null;
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(gzippedBytes);
			zippedInputStream = new GZIPInputStream(inputStream, 32);
			ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
			int size;
			byte[] buffer = new byte[32];
			while ((size = zippedInputStream.read(buffer)) != -1)
				unzipped.write(buffer, 0, size);
			zippedInputStream.close();
			inputStream.close();
			return unzipped.toString("UTF-8");
		} catch (IOException e) {
			throw new IdentityGuardMobileException("Error unzipping transaction details.\n" + e.getMessage());
		} finally {
			try {
				if (zippedInputStream != null) {
					zippedInputStream.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Returns true or throws MacMismatchException; it never returns false.
	 */
	static boolean verifyMac(byte[] mobileKey, String message, String mac) throws IdentityGuardMobileException {
		// Extract the key used for hmac from the derived bytes
		byte[] hmacKey = Arrays.copyOfRange(mobileKey, 16, 48);

		// Compute hmac over the message
		String calculatedMac = hmacBase64(hmacKey, message);

		if (calculatedMac == null) {
			throw new IdentityGuardMobileException("Failed to compute MAC based from encrypted URL.");
		}

		// Strip white space
		calculatedMac = calculatedMac.trim();
		// Base64.DEFAULT adds a trailing line break, so the line break and any control characters
		// are removed before the exact, case-sensitive comparison.
		calculatedMac = calculatedMac.replaceAll("\\p{C}", "");

		// Compare to given MAC
		if (calculatedMac.equals(mac)) {
			// MAC is valid
			return true;
		} else {
			throw new MacMismatchException("Computed MAC does not match the provided MAC.");
		}
	}

	/**
	 * If the salt decodes to fewer than 8 bytes, Arrays.copyOfRange pads it with zeros. Callers
	 * must handle the null that other failures return.
	 */
	static byte[] deriveKey(byte[] secret, String encodedSalt) throws IdentityGuardMobileException {
		byte[] derivedBytes = null;

		try {
			// Convert the salt to a byte array
			byte[] encodedSaltBytes = encodedSalt.getBytes("UTF-8");

			// Base64 decode the salt
			byte[] rawSalt = Base64.decode(encodedSaltBytes, Base64.DEFAULT);

			// Grab first 8 bytes of salt
			byte[] salt = Arrays.copyOfRange(rawSalt, 0, 8);

			// Run salt and secret through PBKDF2
			derivedBytes = pbkdf2(secret, salt);
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardMobileException("Unsupported encoding for encoded data\n" + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new BadBase64EncodingException("Bad Base-64 encoding.\n" + e.getMessage());
		} catch (Exception ex) {
			// Other failures leave the derived bytes null
		}

		return derivedBytes;
	}

	/**
	 * Uses HMAC-SHA256 as the PRF with 1000 iterations and 64 output bytes. The fixed slices taken
	 * in verifyMac and decryptMessage depend on this length.
	 */
	static byte[] pbkdf2(byte[] secretBytes, byte[] saltBytes) {
		Pbkdf2 pbkdf2 = new Pbkdf2();

		pbkdf2.setPrf(new HmacSha256());

		return pbkdf2.kdf(secretBytes, saltBytes, 1000, 64);
	}

	/**
	 * Decrypts with AES-CBC and PKCS5 padding; a 16-byte key gives AES-128. Any failure, including
	 * bad padding, is rethrown with only the cause's message.
	 */
	static byte[] aesDecrypt(byte[] aesKey, byte[] aesIv, byte[] encryptedBytes) throws IdentityGuardMobileException {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");

			IvParameterSpec ivSpec = new IvParameterSpec(aesIv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			return cipher.doFinal(encryptedBytes);
		} catch (Exception ex) {
			throw new IdentityGuardMobileException("Error decrypting message.\n" + ex.getMessage());
		}
	}

	/**
	 * Fills one TransactionDetail per array element, keeping their order. A missing field or an
	 * element that is not an object throws JSONException to the caller.
	 */
	static TransactionDetail[] parseTransactionDetails(JSONArray jsonDetails) throws JSONException {
		int length = jsonDetails.length();
		TransactionDetail[] details = new TransactionDetail[length];

		for (int i = 0; i < length; i++) {
			JSONObject detail = jsonDetails.getJSONObject(i);
			TransactionDetail transactionDetail = new TransactionDetail();

			transactionDetail.setDetail(detail.getString(""));
			transactionDetail.setValue(detail.getString(""));

			details[i] = transactionDetail;
		}

		return details;
	}

	/**
	 * Keeps only the first 12 of the 32 HMAC bytes. These encode to 16 Base64 characters with no
	 * padding, followed by a line break.
	 */
	static String hmacBase64(byte[] secret, String data) throws IdentityGuardMobileException {
		try {
			Mac hmacSha256 = Mac.getInstance("HmacSHA256");

			SecretKeySpec secretKey = new SecretKeySpec(secret, "HmacSHA256");

			hmacSha256.init(secretKey);

			byte[] digested = hmacSha256.doFinal(data.getBytes("UTF-8"));

			byte[] hmacTag = Arrays.copyOfRange(digested, 0, 12);
			return new String(Base64.encode(hmacTag, Base64.DEFAULT));
		} catch (InvalidKeyException ex) {
			throw new IdentityGuardMobileException("Invlaid HMAC key.\n" + ex.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new IdentityGuardMobileException("Invlaid algorithm.\n" + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardMobileException("Unsupported encoding..\n" + e.getMessage());
		}
	}

	/**
	 * Skips the first 8 bytes of the decoded message and decrypts the rest. For example, 56
	 * decoded bytes leave 48 bytes, which is three AES blocks.
	 */
	static byte[] decryptMessage(byte[] mobileKey, String encryptedMessage) throws IdentityGuardMobileException {
		// Extract the AES key and IV from the derived bytes
		byte[] aesKey = Arrays.copyOfRange(mobileKey, 0, 16);
		byte[] aesIv = Arrays.copyOfRange(mobileKey, 48, 64);

		// Base64 decode the message
		byte[] decryptedMessage;

		try {
			byte[] decodedMessage = Base64.decode(encryptedMessage.getBytes("UTF-8"), Base64.DEFAULT);
			// Remove the first 8 bytes
			decodedMessage = Arrays.copyOfRange(decodedMessage, 8, decodedMessage.length);

			// Decrypt encrypted data
			decryptedMessage = aesDecrypt(aesKey, aesIv, decodedMessage);
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardMobileException("Error encoding encrypted bytes.\n" + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new BadBase64EncodingException("Bad Base-64 encoding.\n" + e.getMessage());
		}

		return decryptedMessage;
	}

	public static boolean isRTL() {
		if (rtlOverride != null) return rtlOverride;
		return isRTL(Locale.getDefault());
	}

	/**
	 * Judges direction only from the first character of the locale's display name: a right-to-left
	 * or Arabic right-to-left character gives true.
	 */
	public static boolean isRTL(Locale locale) {
		if (rtlOverride == null) {
			byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
			if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
					directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
				return true;
			} else {
				// Default to LTR
				return false;
			}
		}
		return rtlOverride;
	}
}
