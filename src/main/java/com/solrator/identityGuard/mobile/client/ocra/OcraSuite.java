/*
 * Parses an OCRA suite string of the form version:crypto:data into the field lengths and MAC name
 * that OcraGenerator.generate uses to build its message. templateFor returns the fixed suite
 * strings for 6 and 8 digits.
 */
package com.solrator.identityGuard.mobile.client.ocra;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

public class OcraSuite {
	String ocraString;
	byte[] suiteBytes;
	String macAlgorithm; // HmacSHA1 or HmacSHA256

	// Crypto Function
	int digits;

	// Data Input
	int counterLength;
	int questionLength;
	int pinHashLength;
	int timestampLength;
	int sessionInfoLength;

	/**
	 * Parses an OCRA suite string. The parsing is simplistic: only version 1
	 * with a SHA1 or SHA256 crypto function of up to 8 digits is accepted.
	 */
	public static OcraSuite parse(String ocraString) {
		OcraSuite ocra = new OcraSuite();
		ocra.ocraString = ocraString;
		ocra.suiteBytes = GeneralUtils.getUtf8Bytes(ocraString);
		// The string is split at its first two colons after lowercasing. If either colon is
		// missing, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		String lowerSuite = ocra.ocraString.toLowerCase();
		int colonIndex = lowerSuite.indexOf(':');
		String ocraVersion = lowerSuite.substring(0, colonIndex);
		int nextColonIndex = lowerSuite.indexOf(':', colonIndex + 1);
		String cryptoFunction = lowerSuite.substring(colonIndex + 1, nextColonIndex);
		String dataInput = lowerSuite.substring(nextColonIndex + 1);
		if (!ocraVersion.equals("ocra-1"))
			throw new IllegalArgumentException(
					"Unknown OCRA version; only version 1 is supported");
		
		// The marker must sit past index 1, as in "hotp-sha1-6", where it starts at index 4.
		if (cryptoFunction.indexOf("-sha1-") > 1) {
			ocra.macAlgorithm = "HmacSHA1";
		}
		else if (cryptoFunction.indexOf("-sha256-") > 1) {
			ocra.macAlgorithm = "HmacSHA256";
		}
		else {
			throw new IllegalArgumentException("Unknown crypto function for use in OCRA: " + cryptoFunction);
		}
		
		// now get the Hotp digit count
		int dashIndex = cryptoFunction.lastIndexOf('-');
		// Digits are the text after the last dash, so "hotp-sha256-8" gives 8. Text that is not a
		// number makes parseInt throw NumberFormatException.
		ocra.digits = Integer.parseInt(cryptoFunction.substring(
					dashIndex + 1, cryptoFunction.length()));
		if (ocra.digits > 8) {
			throw new IllegalArgumentException(
					"This HOTP implementation only supports up to 8 digits");
		}
		
		// parse the data-input portion of the SuiteId
		if (dataInput.startsWith("c")) {
			ocra.counterLength = 8;
		}

		// The question field is always 128 bytes, whatever length the suite's Q format names.
		if (!dataInput.startsWith("q")
				&& !dataInput.startsWith("c-q")) {
			throw new IllegalArgumentException(
					"Invalid OCRA data input specification: " + dataInput);
		}
		ocra.questionLength = 128;

		if (dataInput.indexOf("-psha1") > 1) {
			ocra.pinHashLength = 20;
		}

		if (dataInput.indexOf("-t") > 1) {
			ocra.timestampLength = 64;
		}

		if (dataInput.indexOf("-s") > 1) {
			ocra.sessionInfoLength = 8;
		}
		return ocra;
	}

	/**
	 * Only 6 and 8 are supported; any other count throws IllegalArgumentException.
	 */
	public static String templateFor(int digits) {
		switch (digits) {
		case 6:
			return "OCRA-1:HOTP-SHA256-6:QA08";
		case 8:
			return "OCRA-1:HOTP-SHA256-8:QA08";
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public String toString() {
		
		return ocraString;
	}

}
