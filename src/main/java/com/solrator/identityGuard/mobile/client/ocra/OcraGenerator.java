/*
 * Computes numeric one-time responses from an HMAC of a message. generate lays out an OCRA message
 * from an OcraSuite, while hotpTruncated uses an 8-byte counter. Both paths call hmac, which
 * selects HmacSha1 or HmacSha256, then take four bytes at an offset chosen from the hash's last
 * nibble, reduce them modulo a power of ten and pad with leading zeros.
 */
package com.solrator.identityGuard.mobile.client.ocra;

import com.solrator.identityGuard.mobile.client.crypto.Hmac;
import com.solrator.identityGuard.mobile.client.crypto.HmacSha1;
import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;

public class OcraGenerator {
	// modulus applied to the truncated value, indexed by digit count
	private final static int[] digitModulus = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
	// substituted values for the doubled digits of the check digit
	private final static int[] digitDoubling = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

	/**
	 * Luhn-style check over the lowest size digits, doubling the rightmost digit and then every
	 * other one. digitDoubling gives the digit sum of each doubled value. For value 12 and size 2:
	 * 2 doubles to 4, plus 1 gives 5, so the check is 10 - 5 = 5.
	 */
	private static int checkDigit(long value, int size) {
		int sum = 0;
		for (boolean doubleDigit = true; size-- > 0; doubleDigit = !doubleDigit) {
			int digit = (int) (value % 10);
			value /= 10;

			int digitValue;
			if (doubleDigit) {
				digitValue = digitDoubling[digit];
			} else {
				digitValue = digit;
			}
			sum += digitValue;
		}
		int checkDigit = sum % 10;
		if (checkDigit > 0) {
			checkDigit = 10 - checkDigit;
		}
		return checkDigit;
	}

	/**
	 * Generate an OCRA response consisting solely of numeric digits, according
	 * to the OCRA specification. The first parameter specifies the OCRA
	 * algorithm to use.
	 */
	public static String generate(OcraSuite ocra, byte[] key, byte[] question,
			byte[] pinhash) throws IllegalArgumentException {
		// The extra byte is a zero separator after the suite text. For "OCRA-1:HOTP-SHA256-8:QA08"
		// the size is 25 + 0 + 128 + 0 + 1 = 154 bytes. A question or pin hash that is too long is
		// cut to its field length, and a short one is left zero-padded.
		byte[] message = new byte[ocra.suiteBytes.length + ocra.counterLength
				+ ocra.questionLength + ocra.pinHashLength + 1];

		int offset = 0;

		System.arraycopy(ocra.suiteBytes, 0, message, offset, ocra.suiteBytes.length);
		offset += ocra.suiteBytes.length + 1;

		if (question != null && question.length > 0)
			System.arraycopy(question, 0, message, offset,
					Math.min(ocra.questionLength, question.length));
		offset += ocra.questionLength;

		if (pinhash != null && pinhash.length > 0)
			System.arraycopy(pinhash, 0, message, offset,
					Math.min(ocra.pinHashLength, pinhash.length));
		offset += ocra.pinHashLength;

		byte[] hash = hmac(ocra.macAlgorithm, key, message);

		// The low nibble of the last hash byte picks an offset from 0 to 15. The 0x7f mask clears
		// the sign bit, so the 31-bit value and its remainder stay non-negative.
		int index = hash[hash.length - 1] & 0xf;
		int binary = ((hash[index] & 0x7f) << 24)
				| ((hash[index + 1] & 0xff) << 16)
				| ((hash[index + 2] & 0xff) << 8) | (hash[index + 3] & 0xff);

		int otp = binary % digitModulus[ocra.digits];

		String answer = Integer.toString(otp);

		// With 6 digits, an otp of 4321 becomes "004321".
		while (answer.length() < ocra.digits)
			answer = "0" + answer;

		return answer;
	}

	public static String generate(String ocraString, byte[] key,
			byte[] question, byte[] pinhash) throws IllegalArgumentException {
		return generate(OcraSuite.parse(ocraString), key, question, pinhash);
	}

	public static String hotp(String algorithm, byte[] key,
			long movingFactor, int digits) throws IllegalArgumentException {
		return hotpTruncated(algorithm, key, movingFactor, digits,
				false, -1);
	}

	public static String hotpTruncated(String algorithm, byte[] key,
			long movingFactor, int effectiveDigits, boolean addChecksum, int truncationOffset)
			throws IllegalArgumentException {
		int digits = effectiveDigits;
		if (addChecksum) digits += 1;
		
		// The moving factor is encoded as an 8-byte big-endian counter.
		byte[] buf = new byte[8];
		for (int i = 7; i >= 0; i--) {
			buf[i] = (byte) (movingFactor & 0xFF);
			movingFactor >>= 8;
		}

		byte[] hash = hmac(algorithm, key, buf);

		int offset = hash[hash.length - 1] & 0x0F;
		// A fixed truncation offset is used only if it is non-negative and below hash.length - 4.
		// Any other value, such as the -1 that hotp passes, falls back to the offset from the last
		// nibble.
		if (truncationOffset >= 0 && truncationOffset < (hash.length - 4))
			offset = truncationOffset;
		int binary = ((hash[offset] & 0x7F) << 24)
				| ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);

		int otp = binary % digitModulus[effectiveDigits];
		// The check digit is appended after the reduction, so 6 effective digits give a
		// 7-character answer.
		if (addChecksum) {
			int check = checkDigit(otp, effectiveDigits);
			otp = otp * 10 + check;
		}

		String answer = Integer.toString(otp);

		while (answer.length() < digits)
			answer = "0" + answer;

		return answer;
	}

	public static byte[] hmac(String algorithm, byte[] key, byte[] message)
			throws IllegalArgumentException {
		Hmac prf;

		// Names must match exactly and are case-sensitive. Any other name throws
		// IllegalArgumentException.
		if (algorithm.equals("HmacSHA1"))
			prf = new HmacSha1();
		else if (algorithm.equals("HmacSHA256"))
			prf = new HmacSha256();
		else
			throw new IllegalArgumentException();

		prf.init(key);
		prf.update(message, 0, message.length);
		return prf.doFinal();
	}
}
