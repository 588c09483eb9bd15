package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.Base64Codec;

import java.security.InvalidParameterException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static JSON and Base64 helpers; the private constructor prevents instances.
 */
public class EncodingUtils {

	private EncodingUtils() {
	}

	/*
	 * Converts a JSONObject-formatted representation of a transaction detail back to a TransactionDetail object.
	 */
	private static TransactionDetail parseTransactionDetail(JSONObject jsonObject) throws JSONException {
		TransactionDetail detail = new TransactionDetail();
		// Both keys are required; a missing or non-string value throws JSONException.
		detail.setDetail(jsonObject.getString("detail"));
		detail.setValue(jsonObject.getString("value"));
		return detail;
	}
	
	/*
	 * Converts an array of transaction details into a JSONArray.
	 */
	private static JSONArray toJsonArray(TransactionDetail[] details) throws JSONException {
		JSONArray jsonDetails = new JSONArray();
		if (details != null) {
			for (int i = 0; i < details.length; i++) {
				// Every element must be non-null, since toJsonObject dereferences it.
				jsonDetails.put(toJsonObject(details[i]));
			}
		}
		return jsonDetails;
	}	
	
	/*
	 * Converts a TransactionDetail object into a JSONObject.
	 */
	private static JSONObject toJsonObject(TransactionDetail detail) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("detail", detail.getDetail());
		json.put("value", detail.getValue());
		return json;
	}	
	
	/*
	 * Converts a list of transaction details as JSON back to a TransactionDetail[].
	 */
	static TransactionDetail[] parseTransactionDetails(JSONArray jsonArray) throws JSONException {
		// A null array yields an empty array, never null.
		if (jsonArray == null) {
			return new TransactionDetail[0];
		}
		TransactionDetail[] transactionDetails = new TransactionDetail[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// Each element must be a JSON object. Any other type raises ClassCastException, not
			// JSONException.
			final JSONObject jsonTransactionDetail = (JSONObject) jsonArray.get(i);
			transactionDetails[i] = parseTransactionDetail(jsonTransactionDetail);
		}
		return transactionDetails;
	}	

	/**
	 * Base64-decodes the given string into a byte array.
	 * 
	 * @param b64In
	 *            The Base64-encoding string to decode.
	 * @return A byte array containing the decoded data.
	 */
	public static byte[] base64Decode(String b64In) {
		return Base64Codec.decode(b64In);
	}

	/**
	 * Encodes the given byte array into a Base64 String.
	 * 
	 * @param byteDataToEncode
	 *            The byte array to encode.
	 * @return A representation of the byte array in Base64 format.
	 */
	public static String base64Encode(byte[] byteDataToEncode) {
		return Base64Codec.encode(byteDataToEncode, false, 0);
	}

	/**
	 * Converts a JSON-formatted string representation of an identity back to an
	 * Identity object. This is the inverse of the encodeIdentity method.
	 * 
	 * @param encodedIdentity
	 *            The JSON-formatted string representation of the identity.
	 * @return An Identity object which represents the given encodedIdentity.
	 * @throws IllegalArgumentException
	 *             If the given encodedIdentity does not contain a valid JSON
	 *             representation of an identity.
	 */
	public static Identity decodeIdentity(String encodedIdentity)
			throws IllegalArgumentException {
		JSONObject jsonObject;
		try {
			// Malformed JSON becomes IllegalArgumentException. A missing required field later
			// becomes InvalidParameterException, a subclass, so catching IllegalArgumentException
			// covers both.
			jsonObject = new JSONObject(encodedIdentity);
		} catch (JSONException e) {
			throw new IllegalArgumentException(
					"The given string is not a valid encoded identity");
		}
		try {
			final Identity identity = new Identity();
			// identityId, serialNumber, seed, registeredForTransactions, pinRequired and otpLength
			// are required. Every other key is optional.
			identity.setIdentityId(jsonObject.getString("identityId"));
			identity.setSerialNumber(jsonObject.getString("serialNumber"));
			if (jsonObject.has("deviceId")) {
				identity.setDeviceId(jsonObject.getString("deviceId"));
			}
			identity.setSeed(Base64Codec.decode(jsonObject.getString("seed")));
			if (jsonObject.has("registrationCode")) {
				identity.setRegistrationCode(jsonObject
						.getString("registrationCode"));
			}
			identity.setRegisteredForTransactions(jsonObject
					.getBoolean("registeredForTransactions"));
			if (jsonObject.has("registeredForNotifications")) {
				identity.setRegisteredForNotifications(jsonObject
						.getBoolean("registeredForNotifications"));
			} else {
				// for old format of identity, without registeredForNotifications
				identity.setRegisteredForNotifications(false);
			}
			identity.setPINRequired(jsonObject.getBoolean("pinRequired"));
			// An absent key yields false. The spelling "faceRecognitionLicenceAvailable" must stay
			// identical to the key written by encodeIdentity.
			identity.setFaceRecognitionAllowed(jsonObject.optBoolean("allowFaceRecognition", false));
			identity.setFaceLicenseAvailable(jsonObject.optBoolean("faceRecognitionLicenceAvailable", false));
			identity.setOTPLength(jsonObject.getInt("otpLength"));
			// When these keys are absent, the setters are not called and Identity keeps its own
			// default.
			if (jsonObject.has("registeredForOnlineTransactions")) {
				identity.setRegisteredForOnlineTransactions(jsonObject.getBoolean("registeredForOnlineTransactions"));
			}
			if (jsonObject.has("registeredForOfflineTransactions")) {
				identity.setRegisteredForOfflineTransactions(jsonObject.getBoolean("registeredForOfflineTransactions"));
			}
			
			identity.setAllowUnsecuredDevice(jsonObject.optBoolean("allowUnsecuredDevice", false));
			return identity;
		} catch (JSONException e) {
			throw new InvalidParameterException(
					"Failed to decode a JSON parameter: " + e.getMessage());
		}
	}

	/**
	 * Converts a JSON-formatted string representation of an transaction back to
	 * an Transaction object. This is the inverse of the encodeTransaction
	 * method.
	 * 
	 * @param encodedTransaction
	 *            The JSON-formatted string representation of the transaction.
	 * @return An Transaction object which represents the given
	 *         encodedTransaction.
	 * @throws IllegalArgumentException
	 *             If the given encodedTransaction does not contain a valid JSON
	 *             representation of an transaction.
	 */
	public static Transaction decodeTransaction(String encodedTransaction)
			throws IllegalArgumentException {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(encodedTransaction);
			
			final Transaction transaction = new Transaction();
			// "id" holds the identity id and "txnid" the transaction id. Any missing or mistyped
			// field, including the millisecond date, is reported as IllegalArgumentException.
			transaction.setIdentityId(jsonObject.getString("id"));
			transaction.setTransactionId(jsonObject.getString("txnid"));
			// The date is stored as time in milliseconds.
			transaction.setDate(new Date(jsonObject.getLong("date")));
			// "details" is required here; getJSONArray throws when it is absent.
			transaction.setDetails(parseTransactionDetails(jsonObject.getJSONArray("details")));
			return transaction;
		} catch (JSONException e) {
			throw new IllegalArgumentException(
					"The given string is not a valid encoded transaction");
		}
	}

	/**
	 * Converts a valid Identity object into a JSON-formatted string
	 * representation. This is the inverse of the decodeIdentity method.
	 * 
	 * @param identity
	 *            The identity object to be encoded.
	 * @return A JSON-formatted string representation of the identity.
	 */
	public static String encodeIdentity(Identity identity) {
		final JSONObject jsonObject = new JSONObject();

		try {
			// Every key that decodeIdentity reads is written here, so an encoded identity decodes
			// back to the same values.
			jsonObject.put("identityId", identity.getIdentityId());
			jsonObject.put("serialNumber", identity.getSerialNumber());
			if (identity.getDeviceId() != null) {
				jsonObject.put("deviceId", identity.getDeviceId());
			}
			// Base64 output with a 75 character line length.
			jsonObject.put("seed",
					Base64Codec.encode(identity.getSeed(), false, 75));
			// Optional values are left out when null, which matches the has() checks in
			// decodeIdentity.
			if (identity.getRegistrationCode() != null) {
				jsonObject
						.put("registrationCode", identity.getRegistrationCode());
			}
			jsonObject.put("registeredForTransactions",
					identity.isRegisteredForTransactions());
			jsonObject.put("registeredForNotifications",
					identity.isRegisteredForNotifications());
			jsonObject.put("pinRequired", identity.isPINRequired());
			jsonObject.put("allowFaceRecognition", identity.isFaceRecognitionAllowed());
			jsonObject.put("faceRecognitionLicenceAvailable", identity.isFaceRecognitionLicenseAvailable());
			jsonObject.put("otpLength", identity.getOTPLength());
			jsonObject.put("registeredForOnlineTransactions", identity.isRegisteredForOnlineTransactions());
			jsonObject.put("registeredForOfflineTransactions", identity.isRegisteredForOfflineTransactions());
			
			jsonObject.put("allowUnsecuredDevice", identity.isAllowUnsecuredDevice());
		} catch (JSONException e) {
			// This should never happen...
			throw new RuntimeException("Unexpected exception when encoding: "
					+ e.toString());
		}

		return jsonObject.toString();
	}

	/**
	 * Converts a valid Transaction object into a JSON-formatted string
	 * representation. This is the inverse of the decodeTransaction method.
	 * 
	 * @param transaction
	 *            The transaction object to be encoded.
	 * @return A JSON-formatted string representation of the transaction.
	 */
	public static String encodeTransaction(Transaction transaction) {
		final JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("id", transaction.getIdentityId());
			jsonObject.put("txnid", transaction.getTransactionId());
			// getDate() must not be null. The value is milliseconds since the epoch; for example,
			// 1500 is 1.5 seconds after it.
			jsonObject.put("date", transaction.getDate().getTime());
			// Null details are written as an empty array, which decodes to an empty
			// TransactionDetail[].
			jsonObject.put("details", toJsonArray(transaction.getDetails()));
		} catch (JSONException e) {
			// This should never happen...
			throw new RuntimeException("Unexpected exception when encoding: "
					+ e.toString());
		}

		return jsonObject.toString();
	}

}
