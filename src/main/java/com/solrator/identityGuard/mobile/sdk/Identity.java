/*
 * Holds one identity's stored state and derives its codes and transactions from it, either through
 * a third-party token manager or locally from the raw seed. The manager path is used whenever
 * tokenManagerClassName is non-null, because getTokenManagerInstance then resolves a manager.
 * Otherwise OTPs, unlock responses and offline transaction keys are computed from the seed. The
 * JSONObject constructor and toJSON use the same keys, so an identity written by toJSON can be
 * rebuilt by the constructor. Setters have no ordering rules among themselves, but setSeed zeroes
 * the array it replaces.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.ActivationCodeUtils;
import com.solrator.identityGuard.mobile.client.Base64Codec;
import com.solrator.identityGuard.mobile.client.OtpGenerator;
import com.solrator.identityGuard.mobile.client.ocra.OcraGenerator;
import com.solrator.identityGuard.mobile.client.ocra.OcraSuite;
import com.solrator.identityGuard.mobile.crypto.android.OfflineTransactionCrypto;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Identity {

    private String        identityId;
    private String        serialNumber;
    /**
     * Raw secret for the local OTP, OCRA and offline-key path; IdentityProvider leaves it null for
     * identities whose tokens are held by a token manager.
     */
    private byte[]        seed;
    /**
     * Display code from activation; getRegistrationCodeOrOTP returns it instead of an OTP until
     * clearRegistrationCode sets it to null.
     */
    private String        registrationCode;
    private boolean       pinRequired;
    private int           otpLength;
    private boolean       registeredForTransactions;
    private boolean       registeredForNotifications;
    private String        deviceId;
    private boolean       registeredForOnlineTransactions;
    private boolean       registeredForOfflineTransactions;
    private boolean       allowUnsecuredDevice           = false;
    private boolean       faceRecognitionAllowed         = false;
    private boolean       faceRecognitionLicenseAvailable;
    /**
     * Token id from the token manager; together with a null manager class name it triggers the
     * adjustment at the end of the JSON constructor.
     */
    private String        totpTokenId                    = null;
    private String        ocraTokenId                    = null;
    /**
     * A non-null value makes every OTP, OCRA and offline-key operation go through the named token
     * manager instead of the seed.
     */
    private String        tokenManagerClassName          = null;

    public static final String LOG_COMPONENT = Identity.class.getName();
    /**
     * Null, so assigning it as the manager class name keeps an identity on the seed-based path.
     */
    public static final String DEFAULT_TEE_PROVIDER = null;
    
    public Identity() {
    }

    /**
     * Constructs an Identity object from the supported parameter
     * 
     * @throws Exception
     */
    public Identity(JSONObject data) throws Exception {
        // getString, getBoolean and getInt throw JSONException when their key is absent, so
        // identityId, serialNumber, both registration flags, pinRequired and otpLength are
        // required. Every other key is optional and keeps its field default when missing.
        this.setIdentityId(data.getString("identityId"));
        this.setSerialNumber(data.getString("serialNumber"));
        if (data.has("deviceId")) {
            this.setDeviceId(data.getString("deviceId"));
        }
        if (data.has("tokenManager")) {
            this.setTokenManagerClassName(data.getString("tokenManager"));
        }
        if (data.has("seed")) {
            // The stored seed is Base64 text, matching what toJSON writes.
            this.setSeed(Base64Codec.decode(data.getString("seed")));
        }
        if (data.has("registrationCode")) {
            this.setRegistrationCode(data.getString("registrationCode"));
        }
        this.setRegisteredForTransactions(data.getBoolean("registeredForTransactions"));
        this.setRegisteredForNotifications(data.getBoolean("registeredForNotifications"));
        this.setPINRequired(data.getBoolean("pinRequired"));
        this.setFaceRecognitionAllowed(data.optBoolean("allowFaceRecognition", false));
        // The key is spelled "Licence" here and in toJSON; both must change together or the flag
        // will silently read as false.
        this.setFaceLicenseAvailable(data.optBoolean("faceRecognitionLicenceAvailable", false));
        this.setOTPLength(data.getInt("otpLength"));
        if (data.has("registeredForOnlineTransactions")) {
            this.setRegisteredForOnlineTransactions(data.getBoolean("registeredForOnlineTransactions"));
        }
        if (data.has("registeredForOfflineTransactions")) {
            this.setRegisteredForOfflineTransactions(data.getBoolean("registeredForOfflineTransactions"));
        }
        if (data.has("totpId")) {
            this.setTotpTokenId(data.getString("totpId"));
        }
        if (data.has("ocraId")) {
            this.setOcraTokenId(data.getString("ocraId"));
        }
        this.setAllowUnsecuredDevice(data.optBoolean("allowUnsecuredDevice", false));

        // Since DEFAULT_TEE_PROVIDER is null, this assignment keeps tokenManagerClassName null, so
        // the identity still resolves no manager and uses the seed.
        if (this.getTotpTokenId() != null && this.getTokenManagerClassName() == null) {
            Log.i(LOG_COMPONENT, "Identity " + this.getIdentityId() + " has TEE tokens but" +
                    " no 3rd party manager ... setting pre-3.1.0 path 3rd party manager to " +
                    DEFAULT_TEE_PROVIDER);
            this.setTokenManagerClassName(DEFAULT_TEE_PROVIDER);
        }
    }

    public static String getUnlockChallenge() {
        // Draws a random value below 100000000, that is at most 8 digits, and appends one check
        // digit computed over 8 digits.
        int wholeResult = OtpGenerator.nextBoundedInt(PlatformDelegate.getRandomGenerator(), 100000000);
        int check = ActivationCodeUtils.computeCheckDigit(wholeResult, 8);
        // Shifting left one decimal place makes room for the check digit; for example 42 with
        // check digit 7 gives 427.
        String result = Integer.toString(wholeResult * 10 + check);
        int presumptiveSize = 9;
        // Left-pads with zeros to 9 characters, so 427 becomes "000000427" and every challenge has
        // the same length.
        while (result.length() < presumptiveSize) {
            result = '0' + result;
        }
        return result;
    }

    protected void setFaceRecognitionAllowed(boolean faceRecognitionAllowed)
    {
        this.faceRecognitionAllowed = faceRecognitionAllowed;
    }

    protected boolean isFaceRecognitionAllowed()
    {
        return this.faceRecognitionAllowed;
    }

    public void clearRegistrationCode() {
        this.registrationCode = null;
    }

    /**
     * Recomputes the expected response for the challenge and compares it to the given response as
     * an exact string match. Any exception during computation is logged and reported as a mismatch
     * (false) rather than thrown.
     */
    public boolean confirmUnlockCode(String unlockChallenge, String response) {
        String expResponse;
        try {
            ThirdPartyTokenManager tokenManager = getTokenManagerInstance();
            if (tokenManager != null) {
                expResponse = tokenManager.getOTPProvider().generateOcraResponse(this,
                        unlockChallenge, null);
            } else {
                // Local path: OCRA with HMAC-SHA256, an 8-digit response and a numeric challenge
                // of up to 8 digits, keyed by the seed.
                OcraSuite suite = OcraSuite.parse("OCRA-1:HOTP-SHA256-8:QN08");

                byte[] c = Base64Codec.toChallengeBytes(unlockChallenge);
                expResponse = OcraGenerator.generate(suite, getSeed(), c, null);
            }
        } catch (Exception e) {
            Log.e(LOG_COMPONENT, "Could not confirm the unlock code due to an exception", e);
            e.printStackTrace();
            return false;
        }
        return expResponse.equals(response);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getOTP() throws IdentityGuardMobileException {
        return getOTP(System.currentTimeMillis());
    }

    /**
     * A null argument uses the current clock. The no-argument overload always passes a time, so
     * null reaches here only from direct callers.
     */
    public String getOTP(Long unitTestTimeInMlsOrNull) throws IdentityGuardMobileException {
        ThirdPartyTokenManager tokenManager = getTokenManagerInstance();
        if (tokenManager != null) {
            return tokenManager.getOTPProvider().getOtp(this);
        } else {
            long now = unitTestTimeInMlsOrNull == null ? System.currentTimeMillis() : unitTestTimeInMlsOrNull;
            // Integer division turns milliseconds into a 30-second counter; for example 95000 ms
            // gives counter 3, so every time from 90000 to 119999 ms yields the same OTP.
            long time = now / OTP_VALIDITY_PERIOD;
            return OcraGenerator.hotp("HmacSHA256", getSeed(), time, getOTPLength());
        }
    }

    public int getOTPLength() {
        return otpLength;

    }

    public String getOcraTokenId() {
        return ocraTokenId;
    }

    /**
     * Unlike the overload without a Context, this works for manager-held tokens because it derives
     * the key through the token manager's OTP provider.
     */
    public Transaction getOfflineTransactionFromUrlParams(Context context, OfflineTransactionUrlParams params)
            throws IdentityGuardMobileException {
        Transaction tx = new Transaction();

        // Hyphens are removed from both serials before comparing, so "1234-5678" matches
        // "12345678". A mismatch returns null before any crypto runs.
        if (!params.getSerialNumber().replace("-", "").equals(this.getSerialNumber().replace("-", ""))) {
            return null;
        }

        final byte[] key;
        ThirdPartyTokenManager tokenManager = getTokenManagerInstance();
        if (tokenManager != null) {
            key = OfflineTransactionCrypto.deriveKeyFromIdentity(this, tokenManager.getOTPProvider(), params.getEncryptedMessage());
        } else {
            key = OfflineTransactionCrypto.deriveKeyFromEncodedSalt(this.getSeed(), params.getEncryptedMessage());
        }
        // Derivation failure is reported as an exception, whereas a serial mismatch above returns
        // null.
        if (key == null) {
            throw new IdentityGuardMobileException("Failed to derive transaction encryption and MACing keys");
        }
        // The MAC is checked over the rebuilt query before decryption, so tampered input is
        // rejected without decrypting it.
        if (!OfflineTransactionCrypto.verifyMac(key, Utils.buildOfflineQuery(params), params.getMac())) {
            throw new MacMismatchException();
        }

        byte[] dec = Utils.decryptMessage(key, params.getEncryptedMessage());
        if (dec == null) {
            throw new IdentityGuardMobileException("The scanned transaction is protected by an identity that does not exist on this device.");
        }
        // Decrypted bytes are compressed JSON: "s" is the summary and may be absent (optString
        // then gives an empty string), "t" is the required transaction id and "d" is the required
        // array of details.
        String jsonStr = Utils.unzip(dec);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            String summary = jsonObj.optString("s");
            String transactionId = jsonObj.getString("t");

            // Build the list of transaction details from the JSON
            TransactionDetail[] details = EncodingUtils.parseTransactionDetails(jsonObj.getJSONArray("d"));

            // The date is the time of parsing on the device, not a value taken from the message.
            tx.setDate(new Date());
            tx.setDetails(details);
            tx.setSummary(summary);
            tx.setTransactionId(transactionId);
            tx.setTransactionMode(TransactionMode.OFFLINE);
            tx.setIdentityId(getIdentityId());
        } catch (JSONException e) {
            throw new IdentityGuardMobileException("Malformed JSON in transaction message.\n" + e.getMessage());
        }

        return tx;
    }

    /**
     * Gets the offline transaction.
     * 
     * @param params An object encapsulating the encrypted offline transaction
     * message and the related pieces of information necessary to decrypt it.
     * @return An object encapsulating the offline transaction, or <code>null</code>
     * if the proffered transaction params do not represent an offline
     * transaction for this identity.
     * @throws IdentityGuardMobileException
     */
    public Transaction getOfflineTransactionFromUrlParams(OfflineTransactionUrlParams params)
            throws IdentityGuardMobileException {
        Transaction tx = new Transaction();

        // Same hyphen-insensitive serial check as the Context overload; null means the transaction
        // belongs to another identity.
        if (!params.getSerialNumber().replace("-", "").equals(this.getSerialNumber().replace("-", ""))) {
            return null;
        }

        // A null seed means the tokens live with a token manager, which only the Context overload
        // can use.
        if (this.getSeed() == null) {
            throw new IdentityGuardMobileException("Must pass Context when getting an offline transaction for tokens stored in the secure storage.");
        }

        // Key derivation, MAC query building and decryption here use different helpers from the
        // Context overload, so a change to one overload's message format has to be mirrored in the
        // other.
        final byte[] key = Utils.deriveKey(this.getSeed(), params.getEncryptedMessage());
        if (key == null) {
            throw new IdentityGuardMobileException("Failed to derive transaction encryption and MACing keys");
        }
        if (!OfflineTransactionCrypto.verifyMac(key, OfflineTransactionCrypto.buildTransactionUrl(params), params.getMac())) {
            throw new MacMismatchException();
        }

        // Reached only after the MAC has verified.
        byte[] dec = OfflineTransactionCrypto.decryptMessage(key, params.getEncryptedMessage());
        if (dec == null) {
            throw new IdentityGuardMobileException("The scanned transaction is protected by an identity that does not exist on this device.");
        }
        String jsonStr = Utils.unzip(dec);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            String summary = jsonObj.optString("s");
            String transactionId = jsonObj.getString("t");
            // "d" must be a JSON array; a missing key or wrong type becomes a JSONException and is
            // rethrown as IdentityGuardMobileException.
            JSONArray details = jsonObj.getJSONArray("d");

            tx.setDate(new Date());
            tx.setDetails(EncodingUtils.parseTransactionDetails(details));
            tx.setSummary(summary);
            tx.setTransactionId(transactionId);
            tx.setTransactionMode(TransactionMode.OFFLINE);
            tx.setIdentityId(getIdentityId());
        } catch (JSONException e) {
            throw new IdentityGuardMobileException("Malformed JSON in transaction message: " + e.getMessage());
        }

        return tx;
    }

    public String getRegistrationCode() {
        return this.registrationCode;
    }

    /**
     * Returns the activation display code while one is held, otherwise the caller's OTP unchanged,
     * including when that OTP is null.
     */
    public String getRegistrationCodeOrOTP(String totp) {
        if (this.registrationCode != null) {
            return this.registrationCode;
        }

        return totp;
    }

    public byte[] getSeed() {
        return seed;
    }

    public String getSerialNumber() {
        return serialNumber;
    }


    public String getTokenManagerClassName() {
        return tokenManagerClassName;
    }


    /**
     * Null means no manager is configured and callers fall back to the seed. A non-null class name
     * is resolved by the factory on each call.
     */
    public ThirdPartyTokenManager getTokenManagerInstance()
            throws IdentityGuardMobileException {
        if (tokenManagerClassName == null) {
            return null;
        }

        return ThirdPartyTokenManagerFactory.getProvider(tokenManagerClassName);
    }

    public String getTotpTokenId() {
        return totpTokenId;
    }

    public boolean isActivationOrUsageAllowed() {
        // The result comes from the policy check, given whether this identity tolerates an
        // unsecured device.
        return MobileSecurityPolicy.isPermittedOnDevice(this.allowUnsecuredDevice);
    }

    public boolean isAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public boolean isFaceRecognitionLicenseAvailable() {
        return faceRecognitionLicenseAvailable;
    }

    public boolean isNotRegisteredForAnyTransactions() {
        // True only when all three transaction flags are false.
        return !this.registeredForTransactions && !this.registeredForOnlineTransactions && !this.registeredForOfflineTransactions;
    }

    /**
     * Returns true if the use of PIN is required when activation of this
     * identity is complete.
     * 
     * @return Returns true if the use of PIN is required, otherwise false.
     */
    public boolean isPINRequired() {
        return pinRequired;
    }

    public boolean isRegisteredForNotifications() {
        return registeredForNotifications;
    }

    public boolean isRegisteredForOfflineTransactions() {
        return registeredForOfflineTransactions;
    }

    public boolean isRegisteredForOnlineTransactions() {
        return registeredForOnlineTransactions;
    }

    public boolean isRegisteredForTransactions() {
        return registeredForTransactions;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFaceLicenseAvailable(boolean available) {
        this.faceRecognitionLicenseAvailable = available;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    /**
     * Sets mobile security policy related properties of this identity object.
     * Note that for the policy-related properties of the identity object that
     * the <code>MobileSecurityPolicy</code> does not model the existing value
     * of those properties is kept unchanged.
     *
     * @param policy The <code>MobileSecurityPolicy</code> object representing
     * mobile security policy.
     */
    public void setMobilePolicy(MobileSecurityPolicy policy) {
        // A null policy leaves both flags unchanged; otherwise both are overwritten from the
        // policy.
        if (policy != null) {
            this.allowUnsecuredDevice = policy.isUnsecuredAllowed();
            this.faceRecognitionAllowed = policy.isFaceRecognitionAllowed();
        }
    }

    public void setOTPLength(int otpLength) {
        this.otpLength = otpLength;
    }

    public void setOcraTokenId(String ocraTokenId) {
        this.ocraTokenId = ocraTokenId;
    }

    /**
     * Sets the PIN requirement for this identity.
     * 
     * @param usePIN A boolean to indicate if the use of PIN is required, true -
     * use PIN is required, false - use PIN is not required.
     */
    public void setPINRequired(boolean usePIN) {
        this.pinRequired = usePIN;
    }

    public void setRegisteredForNotifications(boolean registeredForNotifications) {
        this.registeredForNotifications = registeredForNotifications;
    }

    public void setRegisteredForOfflineTransactions(boolean registeredForOfflineTransactions) {
        this.registeredForOfflineTransactions = registeredForOfflineTransactions;
    }

    public void setRegisteredForOnlineTransactions(boolean registeredForOnlineTransactions) {
        this.registeredForOnlineTransactions = registeredForOnlineTransactions;
    }

    public void setRegisteredForTransactions(boolean registeredForTransactions) {
        this.registeredForTransactions = registeredForTransactions;
    }

    public void setRegistrationCode(String code) {
        this.registrationCode = code;
    }

    /*
     * Any previous seed is wiped before being replaced.
     */
    public void setSeed(byte[] seed) {
        // The old array is zeroed in place, so anyone else still holding it sees zeros. Passing
        // the array already held zeroes it before storing it again.
        if (this.seed != null) {
            Arrays.fill(this.seed, (byte) 0);
        }

        // The caller's array is stored by reference, so later changes to it by the caller change
        // this identity's seed.
        this.seed = seed;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTokenManagerClassName(String tokenManager) {
        this.tokenManagerClassName = tokenManager;
    }

    public void setTotpTokenId(String totpTokenId) {
        this.totpTokenId = totpTokenId;
    }

    /**
     * Returns a JSON equivalent representation of this object.
     *
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        // Optional values are written only when non-null, so the constructor's has() checks skip
        // them on reload. All booleans and otpLength are always written.
        JSONObject data = new JSONObject();
        data.put("identityId", this.getIdentityId());
        data.put("serialNumber", this.getSerialNumber());

        if (this.getDeviceId() != null) {
            data.put("deviceId", this.getDeviceId());
        }

        if (this.getTokenManagerClassName() != null) {
            data.put("tokenManager", this.getTokenManagerClassName());
        }

        if (this.getSeed() != null) {
            // The seed is written as Base64, which the constructor decodes back to bytes.
            data.put("seed", Base64Codec.encode(this.getSeed(), false, 75));
        }

        if (this.getRegistrationCode() != null) {
            data.put("registrationCode", this.getRegistrationCode());
        }

        data.put("registeredForTransactions", this.isRegisteredForTransactions());
        data.put("registeredForNotifications", this.isRegisteredForNotifications());

        data.put("pinRequired", this.isPINRequired());
        data.put("allowFaceRecognition", this.isFaceRecognitionAllowed());
        data.put("faceRecognitionLicenceAvailable", this.isFaceRecognitionLicenseAvailable());
        data.put("otpLength", this.getOTPLength());
        data.put("registeredForOnlineTransactions", this.isRegisteredForOnlineTransactions());
        data.put("registeredForOfflineTransactions", this.isRegisteredForOfflineTransactions());
        data.put("allowUnsecuredDevice", this.isAllowUnsecuredDevice());
        if (this.getTotpTokenId() != null) {
            data.put("totpId", this.getTotpTokenId());
        }
        if (this.getOcraTokenId() != null) {
            data.put("ocraId", this.getOcraTokenId());
        }
        return data;
    }

    /** The time period which the generated OTP will be valid for in milliseconds */
    public static final long OTP_VALIDITY_PERIOD = 30000;

}
