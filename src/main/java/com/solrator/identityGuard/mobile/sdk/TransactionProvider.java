/*
 * Client for a JSON-over-HTTP protocol. Every command is posted to baseUrl plus "/txnpoll", except
 * the config file, which is fetched from the server root. Each public method builds a parameter
 * table with SdkHelpers, posts it, and reads the "status" field of the JSON reply. Polling returns
 * one or more transaction IDs that are then fetched; a notification change runs begin then end;
 * password registration runs enrollbegin then enroll. The negotiated API version is cached in a
 * static map keyed by baseUrl, so all instances for one server share it, and most flows retry once
 * at a negotiated version when a reply fails and automatic fallback is enabled.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobile.client.OtpGenerator;
import com.solrator.identityGuard.mobile.client.ocra.OcraGenerator;
import com.solrator.identityGuard.mobile.client.ocra.OcraSuite;
import com.solrator.identityGuard.mobile.sdk.exception.ActivationCodeExpiredException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.TrustedEnvironmentNotSupportedException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.OTPProvider;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.SoftTokenType;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenExchangeProvider;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenLicenseProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * The TransactionProvider class has the helper functions needed to obtain
 * mobile transactions from Entrust Identity Guard. The provider helps to obtain
 * a single transaction when a push notification is received and also to poll for
 * transactions at a fixed interval. Use the getConfirmationCode method to 
 * compute the OTP related to a transaction.
 * 
 * <strong>Note</strong> : The methods in <strong>TransactionProvider</strong>
 * may need network connectivity with the back-end servers and therefore
 * must not be called on the main UI thread. Consider calling these methods
 * from another thread to avoid freezing the UI on network latency.
 * 
 * @see com.solrator.identityGuard.mobile.sdk.Transaction
 * @see com.solrator.identityGuard.mobile.sdk.Identity
 * </pre>
 * 
 */
public class TransactionProvider
        extends IdentityProvider {

    private static final String logTag =
            TransactionProvider.class.getName();

    /**
     * Currently supported API version for transactions protocol
     */
    private static final int SUPPORTED_VERSION = 6;

    /**
     * Key under which enroll and changenotifyend send the application version from
     * PlatformDelegate. It is separate from the apiversion key, which carries the protocol
     * version.
     */
    public static final String PROTOCOL_VERSION = "version";

    /**
     * Server Operation codes
     */
    public static final String PROTOCOL_CMD = "cmd";

    /**
     * Carries the user's interaction response in the authenticate command, next to the
     * transaction's own response value sent under status.
     */
    public static final String PROTOCOL_RESPONSE = "response";

    /**
     * Used for the protocol version in requests and in replies. pollForTransactionId reads it back
     * with getString and fetchTransaction parses it as an integer, so a reply without it ends
     * those parses in their catch blocks.
     */
    public static final String PROTOCOL_APIVERSION = "apiversion";

    /**
     * Comma-separated list of versions the server accepts, e.g. "3,4,5". Only entries at or below
     * SUPPORTED_VERSION are ever chosen from it, and entries that are not integers are skipped.
     */
    public static final String PROTOCOL_APIVERSIONS_SUPPORTED = "apiversions";

    /**
     * Most commands send the constant "TOKEN" under this key, while fetch and authenticate send
     * the literal lowercase "token".
     */
    public static final String PROTOCOL_TYPE = "type";

    /*
     * Operation codes:
     */
    public static final String CMD_ENROLL = "enroll";

    /**
     * First step of registration by password. Its reply carries the policy and the activation
     * material, and the plain enroll command follows once a token exists on the device.
     */
    public static final String CMD_ENROLL_BEGIN = "enrollbegin";

    /**
     * Sent when the cached version is below 6. From version 6 on, CMD_POLL_QUEUE is sent instead
     * and the reply is read for txnids rather than txnid.
     */
    public static final String CMD_POLL = "poll";

    public static final String CMD_POLL_QUEUE = "pollqueue";

    /**
     * Single-transaction fetch, sent below version 6. From version 6 on, CMD_FETCH_QUEUE is sent
     * with plural keys and the reply holds a txns array.
     */
    public static final String CMD_FETCH = "fetch";

    public static final String CMD_FETCH_QUEUE = "fetchqueue";

    public static final String CMD_AUTHENTICATE = "authenticate";

    public static final String CMD_CHANGE_NOTIFY_BEGIN = "changenotifybegin";

    public static final String CMD_CHANGE_NOTIFY_END = "changenotifyend";

    /**
     * Sent by postGetLicenseKeysRequest. The reply's result array maps serial numbers to a
     * licensed flag, which pollIdentitiesForFacephiLicense collects into a map.
     */
    public static final String CMD_GET_LICENSE_KEYS = "getlicensekeys";

    /**
     * Serves both getServerTime, which reads the time field, and fetchNewIdentityProvider, which
     * ignores the body on success and reads only the reply headers.
     */
    public static final String PROTOCOL_GET_TIME = "gettime";

    /**
     * Command request parameters:
     */
    public static final String PROTOCOL_DEVICEID = "deviceid";

    public static final String PROTOCOL_INSTANCEID = "instanceid";

    public static final String PROTOCOL_AUTHTOKEN = "authtoken";

    /**
     * The plural keys carry '|'-separated lists in matching order, e.g. txnids "a|b" goes with
     * authtokens "ta|tb", where each token is computed from its own ID.
     */
    public static final String PROTOCOL_AUTHTOKENS = "authtokens";

    public static final String PROTOCOL_TXNID = "txnid";

    public static final String PROTOCOL_TXNIDS = "txnids";

    public static final String PROTOCOL_TXNS = "txns";

    /**
     * Sent by enroll only while the identity still holds a registration code.
     * handleRegistrationResult clears the code after a successful enroll.
     */
    public static final String PROTOCOL_REGCODE = "regcode";

    /**
     * Carries a confirmation code in changenotifyend. The code is computed over a synthetic
     * transaction built from the begin step's txnId and the serial number.
     */
    public static final String PROTOCOL_OCRA = "ocra";

    public static final String PROTOCOL_OTP = "otp";

    /**
     * Sent as 1 when the enrolled tokens were just placed in trusted storage or were already
     * there, and as 0 otherwise.
     */
    public static final String PROTOCOL_TEE = "tee";

    public static final String PROTOCOL_REGPWD = "regpw";

    public static final String PROTOCOL_SERIALNUMBER = "serialnumber";

    public static final String PROTOCOL_APPID = "appid";

    /*
     * commands response codes:
     * 
     */
    public static final String PROTOCOL_STATUS = "status";

    public static final String PROTOCOL_TIME = "time";

    /**
     * Server-side flag read after a successful enrollbegin. When it is absent or false and the TEE
     * policy is at least REQUIRED, createIdentityUsingRegPassword throws noServerLicense before
     * any enroll request is sent.
     */
    public static final String PROTOCOL_TEE_LICENSED = "teelicensed";

    public static final String PROTOCOL_STATUS_INVALID_COMMAND =
            "INVALID_COMMAND";

    public static final String PROTOCOL_STATUS_OK = "OK";

    public static final String PROTOCOL_STATUS_INVALID_TRANS =
            "INVALID_TRANSACTION";

    /**
     * Used as the exception message when a parsed security policy does not allow activation or use
     * of a token on this device.
     */
    public static final String PROTOCOL_STATUS_UNSECURED_DEVICE = "UnsecuredDevice";

    public static final String PROTOCOL_STATUS_UNSUPPORTED_VERSION =
            "UNSUPPORTED_VERSION";

    /**
     * Matched exactly, with equals, in handleRegistrationResult and turned into
     * ActivationCodeExpiredException.
     */
    public static final String PROTOCOL_STATUS_ACTIVATION_CODE_EXPIRED =
            "ACTCODE_EXPIRED";

    /**
     * Matched exactly in handleRegistrationResult, where it becomes an
     * IdentityGuardMobileException with the message "Unauthorized.".
     */
    public static final String PROTOCOL_STATUS_UNAUTHORIZED =
            "UNAUTHORIZED";

    /**
     * Parameters for command request -- ConfirmationCode
     */
    public static final String PROTOCOL_CHALLENGE = "challenge";

    public static final String PROTOCOL_DIGEST = "digest";

    public static final String PROTOCOL_DIGEST_HASH = "digestHash";

    public static final String PROTOCOL_HASH_ALG = "hashalg";

    public static final String PROTOCOL_APPNAME = "appname";

    public static final String PROTOCOL_USERID = "userid";

    public static final String PROTOCOL_SUMMARY = "summary";

    public static final String PROTOCOL_DATE = "date";

    public static final String PROTOCOL_LIFETIME = "lifetime";

    public static final String PROTOCOL_PRIORITY = "priority";

    /**
     * Optional boolean in a transaction object. populateTransaction defaults it to false when the
     * key is missing.
     */
    public static final String PROTOCOL_QUEUEFLAG = "queued";

    public static final String PROTOCOL_NUM_DETAILS = "numDetails";

    /**
     * Array of detail entries, which EncodingUtils parses into the transaction's details. When the
     * key is missing or holds JSON null, the details are left unset.
     */
    public static final String PROTOCOL_TRANSACTIONINFO = "transactioninfo";

    /**
     * Optional value that TransactionMode.ONLINE.test decides on. Every transaction whose mode is
     * not accepted is stored as CLASSIC.
     */
    public static final String PROTOCOL_TRANSACTION_MODE = "transactionmode";

    /**
     * Capability flags:
     */
    public static final String PROTOCOL_SUPPORTS_TRANSACTIONS =
            "supportstransactions";

    public static final String PROTOCOL_PLATFORM = "platform";

    public static final String PROTOCOL_NOTIFY_ENABLED = "notifyenabled";

    public static final String PROTOCOL_SUPPORTS_ONLINE = "supportsonline";

    public static final String PROTOCOL_SUPPORTS_OFFLINE = "supportsoffline";

    public static final String PROTOCOL_APP_SCHEME = "appscheme";

    /*
     * Authentication provider types
     */
    public static final String PROTOCOL_TYPE_TOKEN = "TOKEN";

    public static final String PROTOCOL_SESSION_TIMEOUT = "sessionTimeout";

    /**
     * The presence of this key in an enrollbegin reply selects the classic activation path, in
     * which the identity is generated from the trimmed code.
     */
    public static final String PROTOCOL_ACTIVATION_CODE = "activationcode";

    /**
     * FacePhi license response
     */
    public static final String JSON_RESPONSE_FACEPHI_LICENSED = "success";

    /**
     * Keys inside each entry of the result array returned by getlicensekeys: serialNumber, the
     * success flag and an optional error text.
     */
    public static final String JSON_RESPONSE_SERIALNUMBER = "serialNumber";

    public static final String JSON_RESPONSE_lICENSE_ERROR = "error";

    public static final String JSON_FACE_RESULT = "result";

    /**
     * Shared by every instance and thread. Each call to validateDeviceTimeAgainstServerWithWindow
     * clears it first and may then set it, so a reader sees the outcome of the most recent call
     * from any instance.
     */
    private static String timeSyncErrorMessage;

    /**
     * Cache of negotiated API versions, keyed by baseUrl and guarded by synchronizing on the map
     * itself. Instances with the same baseUrl share one entry, and a missing entry reads as
     * SUPPORTED_VERSION through getApiVersion.
     */
    private static HashMap<String, String> apiVersions =
            new HashMap<String, String>();

    /**
     * Stays null when the URL-only constructor is used. parseSecurityPolicy then rejects any
     * policy whose TEE level is at least REQUIRED.
     */
    private Context context;

    /**
     * Root of every request URL and the key into apiVersions. When it is null, poll, pollQueue and
     * changeNotifyStatus return early, and register clears the registration flags instead of
     * enrolling.
     */
    private String baseUrl;

    /*
     * Token manager used for license, storage, exchange and OTP providers
     */
    private ThirdPartyTokenManager tokenManager = null;

    /**
     * Create TransactionProvider for the given server and context.
     * 
     * @param context Context where this object is used.
     * @param baseUrl The base url of the Entrust Mobile server
     * @throws IdentityGuardMobileException if setting up the context fails
     */
    public TransactionProvider(Context context, String baseUrl) throws
            IdentityGuardMobileException {

        this.baseUrl = baseUrl;

        // Construction sends no request. setContext stores the context and also looks up the
        // third-party token manager, so both are ready before the first protocol call.
        this.setContext(context);
    }

    /**
     * Leaves both context and tokenManager null. TEE checks then see no license, storage or
     * exchange provider, and any policy that requires a TEE fails in parseSecurityPolicy.
     */
    public TransactionProvider(String baseUrl) {

        this.baseUrl = baseUrl;

        this.context = null;
    }

    //
    // ============================ HTTP request methods
    // ============================
    //

    private CommResult postFetchRequest(CommCallback commCallback,
            Identity aIdentity, String txnId, String apiVersion) throws
            IdentityGuardMobileException {

        // When the identity, the callback or the base URL is null, null is returned and no request
        // is sent. The callback is mandatory here, unlike in the other posts.
        if (SdkHelpers.isAnyNull(aIdentity, commCallback, baseUrl)) {
            return null;
        }

        // Identities that are not registered for transactions, or whose policy blocks use on this
        // device, are skipped without contacting the server.
        if (!aIdentity.isRegisteredForTransactions() ||
                !aIdentity.isActivationOrUsageAllowed()) {

            PlatformDelegate.logDebug(logTag,
                    "Skip fetching transaction for identity " +
                            aIdentity.getSerialNumber() +
                            " since it cannot be used on an unsecured device");

            return null;
        }

        // txnId may be a '|'-joined list from a version-6 poll. computeAuthToken then returns one
        // token per ID, joined in the same order.
        String authToken = computeAuthToken(txnId, aIdentity);

        // Command and key names follow the cached version through getApiVersionNumber, while
        // apiversion sends the passed value. Fallback callers store the negotiated version first,
        // so the two agree. Example: cached 6 sends fetchqueue, txnids and authtokens; cached 5
        // sends fetch, txnid and authtoken.
        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                getApiVersionNumber() >= 6 ? CMD_FETCH_QUEUE : CMD_FETCH,
                new String[] { PROTOCOL_DEVICEID, aIdentity.getDeviceId() },
                new String[] {
                        PROTOCOL_INSTANCEID,
                        aIdentity.getIdentityId() },
                new String[] {
                        getApiVersionNumber() >= 6 ? PROTOCOL_TXNIDS : PROTOCOL_TXNID,
                        txnId },
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_TYPE, "token" },
                new String[] {
                        getApiVersionNumber() >= 6
                                ? PROTOCOL_AUTHTOKENS
                                : PROTOCOL_AUTHTOKEN,
                        authToken });

        return SdkHelpers.postRequest(commCallback, getPollUrl(), params);

    }

    /**
     * Sends only device, instance, version and type, with no auth token. The reply's ID or
     * '|'-list is extracted by pollForTransactionId.
     */
    private CommResult postPollRequest(CommCallback commCallback,
            Identity aIdentity, String apiVersion) throws
            IdentityGuardMobileException {

        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                getApiVersionNumber() >= 6 ? CMD_POLL_QUEUE : CMD_POLL,
                new String[] { PROTOCOL_DEVICEID, aIdentity.getDeviceId() },
                new String[] {
                        PROTOCOL_INSTANCEID,
                        aIdentity.getIdentityId() },
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN });

        return SdkHelpers.postRequest(commCallback, getPollUrl(), params);

    }

    /**
     * Opens a notification change. The txnid in the reply is the input that
     * postChangeNotifyEndRequest signs in the second step.
     */
    private CommResult postChangeNotifyBeginRequest(CommCallback commCallback,
            Identity aIdentity, String apiVersion) throws
            IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag,
                "txnSendChangeNotifyBegin: enter ...");

        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                CMD_CHANGE_NOTIFY_BEGIN,
                new String[] { PROTOCOL_DEVICEID, aIdentity.getDeviceId() },
                new String[] {
                        PROTOCOL_INSTANCEID,
                        aIdentity.getIdentityId() },
                new String[] {
                        PROTOCOL_SERIALNUMBER,
                        aIdentity.getSerialNumber() },
                new String[] { PROTOCOL_APIVERSION, apiVersion });

        return SdkHelpers.postRequest(commCallback, getPollUrl(), params);

    }

    /**
     * Closes a notification change by sending the requested notification and transaction flags as
     * 1 or 0, together with a confirmation code for the begin step's txnId. Online and offline
     * support are always advertised as 1 here.
     */
    private CommResult postChangeNotifyEndRequest(CommCallback commCallback,
            Identity aIdentity, String txnId, boolean notificationsEnabled,
            boolean transactionsSupported, String apiVersion) throws
            IdentityGuardMobileException {

        // The begin step's txnId is wrapped in a transaction whose only detail is the formatted
        // serial number. getConfirmationCode computes the ocra value from its digest.
        Transaction txn = createConfirmationCodeTransaction(txnId, aIdentity);

        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                CMD_CHANGE_NOTIFY_END,
                new String[] { PROTOCOL_DEVICEID, aIdentity.getDeviceId() },
                new String[] {
                        PROTOCOL_INSTANCEID,
                        aIdentity.getIdentityId() },
                new String[] {
                        PROTOCOL_SERIALNUMBER,
                        aIdentity.getSerialNumber() },
                new String[] {
                        PROTOCOL_NOTIFY_ENABLED,
                        SdkHelpers.toIntString(notificationsEnabled) },
                new String[] {
                        PROTOCOL_SUPPORTS_TRANSACTIONS,
                        SdkHelpers.toIntString(transactionsSupported) },
                new String[] {
                        PROTOCOL_OCRA,
                        getConfirmationCode(aIdentity, txn) },

                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_VERSION, PlatformDelegate.getApplicationVersion() },
                new String[] { PROTOCOL_APPID, PlatformDelegate.getApplicationId() },
                new String[] { PROTOCOL_SUPPORTS_ONLINE, SdkHelpers.ONE },
                new String[] { PROTOCOL_SUPPORTS_OFFLINE, SdkHelpers.ONE });

        SdkHelpers.addAppSchemeTransactionParam(params);

        return SdkHelpers.postRequest(commCallback, getPollUrl(), params);

    }

    /**
     * Requests the FacePhi license keys for the given mobile ID.
     * 
     * @param commCallback Optional callback to interrupt this request
     * @return Returns CommResult
     * @throws IdentityGuardMobileException
     */

    private CommResult postGetLicenseKeysRequest(CommCallback commCallback,
            String mobileId, String apiVersion) throws
            IdentityGuardMobileException {
        // Unlike the other commands, this one sends no device or instance ID, only the mobile ID,
        // a fixed recipient name, the version and the type.
        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                CMD_GET_LICENSE_KEYS,
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN },
                new String[] { "id", mobileId },
                new String[] { "forwhom", "FacePhi" });
        return SdkHelpers.postRequest(commCallback, getPollUrl(), params);

    }

    /**
     * Builds the classic enroll request. It may change the identity's device ID, and it derives
     * the capability flags before the OTP is generated and sent.
     */
    private CommResult postEnrollRequest(CommCallback commCallback,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported,
            String apiVersion,
            Identity aIdentity) throws IdentityGuardMobileException {

        // A missing device ID is replaced by "0" on the identity itself, so the change outlives
        // this call. Push notifications are then reported as unsupported in the request.
        if (aIdentity.getDeviceId() == null) {
            
            aIdentity.setDeviceId("0");
            
            notificationsSupported = false;
        
        }

        // Online and offline support are masked by transactions support. With
        // transactionsSupported false, both go out as 0 whatever the caller passed.
        onlineSupported &= transactionsSupported;
        
        offlineSupported &= transactionsSupported;

        // The OTP is generated after the device ID substitution and is sent under the otp key
        // together with the capability flags.
        String otp = OtpGenerator.generateOtp(this.context, aIdentity);

        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                CMD_ENROLL,
                new String[] { PROTOCOL_DEVICEID, aIdentity.getDeviceId() },
                new String[] {
                        PROTOCOL_INSTANCEID,
                        aIdentity.getIdentityId() },
                new String[] {
                        PROTOCOL_SERIALNUMBER,
                        aIdentity.getSerialNumber() },
                new String[] { PROTOCOL_APPID, PlatformDelegate.getApplicationId() },
                new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN },
                new String[] { PROTOCOL_VERSION, PlatformDelegate.getApplicationVersion() },
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] {
                        PROTOCOL_SUPPORTS_ONLINE,
                        SdkHelpers.toIntString(onlineSupported) },
                new String[] {
                        PROTOCOL_SUPPORTS_OFFLINE,
                        SdkHelpers.toIntString(offlineSupported) },
                new String[] { PROTOCOL_PLATFORM, PlatformDelegate.getPlatform() },
                new String[] { PROTOCOL_OTP, otp },
                new String[] {
                        PROTOCOL_SUPPORTS_TRANSACTIONS,
                        SdkHelpers.toIntString(transactionsSupported) },
                new String[] {
                        PROTOCOL_NOTIFY_ENABLED,
                        SdkHelpers.toIntString(notificationsSupported) });

        // regcode is added only when the identity still holds a code. A successful enroll clears
        // it, so a later re-enroll sends none.
        if (aIdentity.getRegistrationCode() != null) {
            params.put(PROTOCOL_REGCODE, aIdentity.getRegistrationCode());
        }

        SdkHelpers.addAppSchemeTransactionParam(params);

        return SdkHelpers.postRequest(commCallback, getPollUrl(), params);

    }

    /*
     * used with TokenExchange enhancement
     */
    private CommResult postEnrollUsingOtpRequest(CommCallback commCallback,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported,
            String apiVersion,
            Identity aIdentity, TeePolicy th, boolean isTeeLicensed,
            boolean inTee) throws IdentityGuardMobileException {

        String deviceId = aIdentity.getDeviceId();

        // Same substitution as in postEnrollRequest: the identity keeps "0" as its device ID and
        // notifications are reported off for this request.
        if (deviceId == null) {

            aIdentity.setDeviceId("0");
            
            notificationsSupported = false;
        
        }

        PlatformDelegate.logDebug(logTag,
                "enrollUsingOTP: device supports notification? " + notificationsSupported);

        PlatformDelegate.logDebug(logTag,
                "enrollUsingOTP: create transaction parameters ...");

        // Online and offline support are masked by transactionsSupported inline here. The otp,
        // regcode and tee entries are added later, after the trusted storage step has run.
        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                CMD_ENROLL,
                new String[] { PROTOCOL_DEVICEID, aIdentity.getDeviceId() },
                new String[] {
                        PROTOCOL_INSTANCEID,
                        aIdentity.getIdentityId() },
                new String[] {
                        PROTOCOL_SERIALNUMBER,
                        aIdentity.getSerialNumber() },
                new String[] { PROTOCOL_APPID, PlatformDelegate.getApplicationId() },
                new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN },
                new String[] { PROTOCOL_VERSION, PlatformDelegate.getApplicationVersion() },
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] {
                        PROTOCOL_SUPPORTS_OFFLINE,
                        SdkHelpers.toIntString(transactionsSupported && offlineSupported) },
                new String[] {
                        PROTOCOL_SUPPORTS_ONLINE,
                        SdkHelpers.toIntString(transactionsSupported && onlineSupported) },
                new String[] { PROTOCOL_PLATFORM, PlatformDelegate.getPlatform() },
                new String[] {
                        PROTOCOL_NOTIFY_ENABLED,
                        SdkHelpers.toIntString(notificationsSupported) },
                new String[] {
                        PROTOCOL_SUPPORTS_TRANSACTIONS,
                        SdkHelpers.toIntString(transactionsSupported) });
        
        PlatformDelegate.logDebug(logTag,
                "enrollUsingOTP: add app-scheme transaction parameters ...");

        SdkHelpers.addAppSchemeTransactionParam(params);

        /*
         * check if TEE enhancement is enabled (library & runtime)
         */
        boolean teeEnabled =
                this.tokenManager == null ? false : this.tokenManager.isAvailable() &&
                        this.tokenManager.getLicenseProvider().isLicensedForUse();

        // teeRequired makes missing TEE support fatal below, while teePossible only permits
        // storing tokens in trusted storage when everything else allows it.
        boolean teeRequired = th.isAtLeastRequired();

        boolean teePossible = th.isAtLeastAllowed();

        PlatformDelegate.logDebug(logTag,
                "enrollUsingOTP: TEE related flags: " +
                        "[isTeeRequired=" +
                        teeRequired + "] [isTeePossible=" + teePossible + "]");

        // The TEE is required but not usable, either locally or according to the server's
        // teelicensed flag. The license failure code then picks the exception; any other code, or
        // no manager at all, ends in noHardware.
        if (teeRequired && !(teeEnabled && isTeeLicensed)) {

            if (this.tokenManager != null) {

                // license failure codes reported by the license provider
                switch (this.tokenManager.getLicenseProvider().getLicenseFailure()) {
                    // Two failure codes map to noLicense and one to noAccept. Every other code
                    // leaves the switch and reaches the noHardware throw.
                    case -2147483646:
                    case -2147483644:

                        throw TrustedEnvironmentNotSupportedException.noLicense();

                    case -2147483645:

                        throw TrustedEnvironmentNotSupportedException.noAccept();

                    default:
                        break;
                }
            }

            PlatformDelegate.logWarning(logTag,
                    "enrollUsingOTP: TEE hardware not available");

            throw TrustedEnvironmentNotSupportedException.noHardware();
        }

        // Tokens already in trusted storage (inTee) are never stored again. Otherwise storage is
        // attempted only when the policy allows it, the server holds a license and the local TEE
        // is enabled.
        boolean storeTokensInTee = false;

        if (teePossible && isTeeLicensed && teeEnabled && !inTee) {

            /*
             * 2 storage spaces are required, one for the OATH-TOTP token
             * and the other for the OATH-OCRA token:
             */
            storeTokensInTee = this.tokenManager
                    .getStorageProvider()
                    .getAvailableSpace() >= 2;

            // When the policy requires trusted storage but fewer than two slots are free,
            // registration stops here. When storage is merely allowed, the flow continues with the
            // tokens kept outside it.
            if (teeRequired && !storeTokensInTee) {

                PlatformDelegate.logError(logTag,
                        "Storage space in TEE has been exhausted.");

                throw TrustedEnvironmentNotSupportedException.noStorage();
            }
        }

        PlatformDelegate.logDebug(logTag,
                "enrollUsingOTP: tokens already in TEE? " + inTee +
                        ", store tokens in the TEE? " + storeTokensInTee);

        // Storing happens before the OTP is generated, so the OTP below is computed from the
        // identity after storeTokens has run.
        if (storeTokensInTee && !inTee) {

            PlatformDelegate.logDebug(logTag,
                    "enrollUsingOTP: storing tokens in TEE ...");

            this.tokenManager
                    .getStorageProvider()
                    .storeTokens(aIdentity);
        }

        String otp = OtpGenerator.generateOtp(this.context, aIdentity);

        String regCode = aIdentity.getRegistrationCodeOrOTP(otp);

        // tee is 1 when the tokens were just stored or were already present. For example, inTee
        // true sends 1 even though storeTokensInTee stays false in that case.
        SdkHelpers.putTransactionParams(
                params,
                new String[] { PROTOCOL_OTP, otp },
                new String[] { PROTOCOL_REGCODE, regCode },
                new String[] {
                        PROTOCOL_TEE,
                        SdkHelpers.toIntString(storeTokensInTee || inTee) });

        PlatformDelegate.logDebug(logTag,
                "enrollUsingOTP: sending final OTP registration request to server ...");

        return SdkHelpers.postRequest(commCallback, getPollUrl(), params);
    }

    /**
     * Obtains an authorization for the passed transaction using the given
     * {@link Identity}. After a transaction is retrieved from Entrust Identity
     * Guard, a corresponding authorization needs to be sent. An authorization
     * can be interactive or automatic.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to notify interrupt this request.
     * @param identity The {@link Identity} for which the authorization needs to
     *            be sent.
     * @param transaction The transaction to be authorized.
     * @param response The interaction response from the user.
     * @return The server response -
     *         <code>true</code> indicates the authorization was successful.
     * @throws IdentityGuardMobileException if request fails
     */
    public boolean authenticateTransaction(CommCallback commCallback,
            Identity identity, Transaction transaction, String response)
            throws IdentityGuardMobileException {

        // Stays false unless the final reply's status is OK. After the first post, network and
        // parse failures are logged rather than thrown, and they yield false.
        boolean succeed = false;

        final String apiVersion = getApiVersion();

        // check required minimum api version:
        SdkHelpers.checkMinApiVersion(apiVersion, 4);

        // The transaction's current response value is sent as status and the user's input as
        // response, so the transaction's response must be set before this call.
        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                CMD_AUTHENTICATE,
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_DEVICEID, identity.getDeviceId() },
                new String[] {
                        PROTOCOL_INSTANCEID,
                        identity.getIdentityId() },
                new String[] {
                        PROTOCOL_TXNID,
                        transaction.getTransactionId() },
                new String[] { PROTOCOL_TYPE, "token" },
                new String[] {
                        PROTOCOL_STATUS,
                        transaction
                                .getTransactionResponse()
                                .toString() },
                new String[] { PROTOCOL_RESPONSE, response });

        CommResult commResult = SdkHelpers.postRequest(commCallback, getPollUrl(), params);

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            // An UNSUPPORTED_VERSION reply triggers one retry whatever the auto-fallback setting
            // is, unlike the other flows. Any exception during this step is swallowed, and the
            // reply that is current at that point is judged below.
            if (SdkHelpers.isStatusUnsupportedVersion(json.getString(
                    TransactionProvider.PROTOCOL_STATUS))) {

                // Find highest version # supported:
                String[] versionsStr = json.getString(
                        TransactionProvider.PROTOCOL_APIVERSIONS_SUPPORTED).split(",");

                // Picks the largest listed version that is not above SUPPORTED_VERSION, e.g.
                // "3,5,7" gives 5. If no entry qualifies, versionNum stays 0 and "0" is cached and
                // sent.
                int versionNum = 0;

                for (String versionStr : versionsStr) {

                    int tmpVersionNum = 0;

                    try {
                        tmpVersionNum = Integer.parseInt(versionStr);

                        if ((tmpVersionNum > versionNum) &&
                                (tmpVersionNum <= SUPPORTED_VERSION)) {
                            versionNum = tmpVersionNum;
                        }
                    }
                    catch (NumberFormatException ignored) {
                        // not a valid integer, ignore ...
                    }
                }

                // setApiVersion caches the choice for every instance that shares baseUrl, and
                // getApiVersion reads it back for the retry and for later calls.
                setApiVersion("" + versionNum);

                String reqVersion = getApiVersion();

                params = SdkHelpers.createTransactionParams(
                        CMD_AUTHENTICATE,
                        new String[] {
                                PROTOCOL_APIVERSION,
                                reqVersion },
                        new String[] {
                                PROTOCOL_DEVICEID,
                                identity.getDeviceId() },
                        new String[] {
                                PROTOCOL_INSTANCEID,
                                identity.getIdentityId() },
                        new String[] {
                                PROTOCOL_TXNID,
                                transaction.getTransactionId() },
                        new String[] { PROTOCOL_TYPE, "token" },
                        new String[] {
                                PROTOCOL_STATUS,
                                transaction
                                        .getTransactionResponse()
                                        .toString() },
                        new String[] { PROTOCOL_RESPONSE, response });

                commResult = SdkHelpers.postRequest(commCallback, getPollUrl(), params);
            }
        }
        catch (Exception ignored) {
            // will check commResult below ...
        }

        try {

            // Parses whichever reply is current: the retry's if one was sent, otherwise the first
            // reply.
            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            if (SdkHelpers.isStatusOk(status)) {

                succeed = true;
            }
            else {

                PlatformDelegate.logError(logTag,
                        "Unable to complete transaction for soft token with serial #" +
                                identity.getSerialNumber() +
                                ". Error is: " + status);
            }
        }
        catch (Exception ex) {

            PlatformDelegate.logError(logTag,
                    "Error decoding authenticateTransaction message", ex);
        }

        return succeed;
    }

    /**
     * @return the timeSyncErrorMessage
     */
    public static String getTimeSyncErrorMessage() {

        return timeSyncErrorMessage;
    }

    /**
     * Change the notification status of the passed {@code identity}.
     * 
     * @param commCallback Optional callback to interrupt this request
     * @param aIdentity Identity to change the notification status for.
     * @param notificationsEnabled Requested status of wanted push notification
     *            status.
     * @param transactionsSupported Whether Entrust Identity Guard should still
     *            send transactions in polling, if push-notification is enabled.
     * @param deviceId device ID (not used by this method).
     * @throws IdentityGuardMobileException
     * @return whether or not the identity was changed.
     */
    public boolean changeNotifyStatus(CommCallback commCallback,
            Identity aIdentity, boolean notificationsEnabled,
            boolean transactionsSupported, String deviceId) throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag,
                "changeNotifyStatus: enter");

        // Each early return sends no request and returns false: no server or identity, no
        // registration for transactions, or the requested notification state already matches the
        // stored one.
        if (SdkHelpers.isAnyNull(baseUrl, aIdentity)) {
            return false;
        }

        if (!aIdentity.isRegisteredForTransactions()) {
            // Change notify status only allowed if device supports transactions
            return false;
        }

        if (aIdentity.isRegisteredForNotifications() == notificationsEnabled) {

            return false;
        }

        // Two round trips: begin returns a server txnId and end signs it. A null txnId means the
        // begin step failed, so the end step is skipped.
        String txnId = beginChangeNotify(commCallback, aIdentity);

        if (txnId == null) {
            return false;
        }

        if (this.sendChangeNotifyEnd(commCallback, aIdentity,
                txnId, notificationsEnabled, transactionsSupported)) {

            // sendChangeNotifyEnd has already set this flag on success, so setting it again leaves
            // the value unchanged.
            aIdentity.setRegisteredForNotifications(notificationsEnabled);

            return true;

        }
        else {
            return false;
        }
    }

    /**
     * Create and validate an Identity for the given Registration
     * Password, with server-side fall-back if enabled, see
     * {@link PlatformDelegate#isAutoApiVersionFallbackEnabled}
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to notify interrupt this request.
     * @param registrationPassword Identity registration passwords.
     * @param accountId Account ID for which the registration is being requested
     * @param identityName Identity name for the identity is being requested
     * @return Returns the newly created and registered Identity, or <code>null</code> if
     *         the validation or registration fails
     * @throws IdentityGuardMobileException
     */
    public Identity createIdentityUsingRegPassword(CommCallback commCallback,
            String registrationPassword, String accountId, String identityName,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported)
            throws IdentityGuardMobileException {

        // Read once. A fallback below changes only the cache and the apiversion entry of the
        // request table, not this local value.
        String apiVersion = getApiVersion();

        // check required minimum api version:
        PlatformDelegate.logDebug(logTag,
                "createIdentityUsingRegPassword: checking min api version: " +
                        apiVersion +
                        " is at least 4");
        SdkHelpers.checkMinApiVersion(apiVersion, 4);

        /* license provider, if the token manager offers one */
        TokenLicenseProvider licenseProvider =
                (this.tokenManager == null || !this.tokenManager.hasLicenseProvider()) ?
                        null : this.tokenManager.getLicenseProvider();

        PlatformDelegate.logDebug(logTag,
                "createIdentityUsingRegPassword: TokenLicenseProvider? " + (licenseProvider != null));

        // autoActivate ends up true when the first activate(null) left a license failure code
        // other than Integer.MIN_VALUE. A true value skips the later activate(policy) call on the
        // classic path.
        boolean autoActivate = false;

        if ((licenseProvider != null) && !licenseProvider.isLicensedForUse()) {

            PlatformDelegate.logDebug(logTag,
                    "createIdentityUsingRegPassword: trying to fetch license key if required ...");

            // The license provider returns the registration password to use from here on. That
            // value replaces the caller's in the enrollbegin request and in the exchange
            // parameters.
            registrationPassword = licenseProvider.fetchLicenseAsRequired(
                    commCallback,
                    this.getPollUrl(),
                    apiVersion,
                    registrationPassword,
                    accountId);

            PlatformDelegate.logDebug(logTag,
                    "createIdentityUsingRegPassword: trying to activate the  license key if required ...");

            licenseProvider.activate(null);

            autoActivate = licenseProvider.getLicenseFailureCode() !=
                    Integer.MIN_VALUE;
        }

        /* advertise actual token storage capability */
        boolean tokenStorageAvailable = licenseProvider == null ? false : licenseProvider.isLicensedForUse();

        // Storage counts as available only with a licensed provider and, when a storage provider
        // exists, at least two free slots, one per token. A licensed provider with no storage
        // provider leaves it true.
        if (tokenStorageAvailable && this.tokenManager.hasStorageProvider()) {

            int spaceLeft = this.tokenManager.getStorageProvider()
                    .getAvailableSpace();

            tokenStorageAvailable = spaceLeft >= 2;

            PlatformDelegate.logInfo(logTag,
                    "createIdentityUsingRegPassword: number of tokens which can be stored: " + spaceLeft);
        }

        PlatformDelegate.logDebug(logTag,
                "createIdentityUsingRegPassword: create transaction parameters ...");

        // enrollbegin sends the version, password, account ID and type. An exchange provider may
        // add further entries to the same table before it is posted.
        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                CMD_ENROLL_BEGIN,
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_REGPWD, registrationPassword },
                new String[] { PROTOCOL_SERIALNUMBER, accountId },
                new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN });

        TokenExchangeProvider exchangeProvider = null;

        // Exchange is offered only when token storage is available. Otherwise exchangeProvider
        // stays null, which later fails any policy that requires secure transfer.
        if (tokenStorageAvailable && this.tokenManager.hasExchangeProvider()) {

            PlatformDelegate.logDebug(logTag,
                    "createIdentityUsingRegPassword: adding exchange provider transaction parameters ...");

            exchangeProvider = this.tokenManager.getExchangeProvider();

            exchangeProvider.fillParamsForTokenActivation(
                    params,
                    this.getPollUrl(),
                    registrationPassword,
                    accountId);
        }

        PlatformDelegate.logDebug(logTag,
                "createIdentityUsingRegPassword: send request to provider url ...");

        CommResult commResult = SdkHelpers.postRequest(commCallback, getPollUrl(), params);

        Identity newIdentity = null;

        boolean registered = false;

        // Starts empty, so the clean-up and the inTee argument behave correctly when no local
        // activation happens. A non-empty map means the tokens were stored locally.
        Map<SoftTokenType, TokenExchangeProvider.SecuredTokenInfo> localTokens =
                new TreeMap<SoftTokenType, TokenExchangeProvider.SecuredTokenInfo>();

        PlatformDelegate.logDebug(logTag,
                "createIdentityUsingRegPassword: parse provider server response ...");

        try {

            JSONObject jsonResp = SdkHelpers.getJSONData(commResult, true);

            String status = jsonResp.getString(PROTOCOL_STATUS);

            PlatformDelegate.logDebug(logTag,
                    "createIdentityUsingRegPassword: provider server response status: " + status);
            
            // A fallback-worthy status is retried once at a negotiated version, with 4 as the
            // default. Without automatic fallback, or when the retry also fails, the method throws.
            if (SdkHelpers.isStatusShouldTryFallback(status)) {

                // First time didn't work:
                // + If auto-fallback enabled, just do it.
                // + Otherwise, fail.
                if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                    PlatformDelegate.logDebug(logTag,
                            "createIdentityUsingRegPassword: status not OK ... trying fallback version ...");

                    // The negotiated version defaults to 4, is cached, and replaces apiversion in
                    // the same table, so the retry resends the same password and account ID.
                    String fallbackVersion = negotiateApiVersion(jsonResp, 4);

                    SdkHelpers.putTransactionParams(
                            params,
                            new String[][] { { PROTOCOL_APIVERSION, fallbackVersion } });

                    PlatformDelegate.logDebug(logTag,
                            "createIdentityUsingRegPassword: send FALLBACK request to provider url ...");

                    commResult = SdkHelpers.postRequest(commCallback, getPollUrl(), params);

                    jsonResp = SdkHelpers.getJSONData(commResult, true);

                    status = jsonResp.getString(PROTOCOL_STATUS);

                    PlatformDelegate.logDebug(logTag,
                            "createIdentityUsingRegPassword: provider server FALLBACK response status: " + status);

                    if (!SdkHelpers.isStatusOk(status)) {

                        throw new IdentityGuardMobileException();
                    }
                }
                else {

                    throw new IdentityGuardMobileException();
                }
            }
            else if (!SdkHelpers.isStatusOk(status)) {

                // Any other non-OK status is thrown with the status text as its message, and
                // rethrowIfIdentityGuardException lets it out to the caller.
                throw new IdentityGuardMobileException(status);
            }

            // status OK, make sure the auth device is
            // compatible with client-side:

            PlatformDelegate.logDebug(logTag,
                    "createIdentityUsingRegPassword: check mobile security policy ...");

            // The policy is parsed from the whole reply. Parsing throws when the device is not
            // allowed, or when a required TEE meets a null context.
            MobileSecurityPolicy policy = parseSecurityPolicy(jsonResp, accountId);

            /* ensure storage capability is met */
            if (policy.getTeePolicy().isOnlyStorageRequired() && !tokenStorageAvailable) {

                // The policy asks only for token storage, but no licensed storage with two free
                // slots is available.
                throw TrustedEnvironmentNotSupportedException.noStorage();
            }

            /* ensure key transfer is met if required */
            if (policy.getTeePolicy().isSecureTransferRequired() && exchangeProvider == null) {

                throw TrustedEnvironmentNotSupportedException.noHardware();
            }

            // Local activation through the exchange provider is preferred. The classic activation
            // code is used only when that provider is missing or declines the reply.
            if ((exchangeProvider != null) &&
                    exchangeProvider.canActivateLocally(jsonResp)) {

                PlatformDelegate.logDebug(logTag,
                        "createIdentityUsingRegPassword: TokenExchangeProvider: try to activate locally ...");

                localTokens = exchangeProvider.activateLocally(jsonResp, accountId);

                PlatformDelegate.logDebug(logTag,
                        "createIdentityUsingRegPassword: TokenExchangeProvider: local activation suceeded; persist the tokens ...");

                // The identity is generated from the TOTP and OCRA entries of the exchange result
                // plus the policy, using the token manager that holds them.
                newIdentity = IdentityProvider.generate(this.tokenManager, identityName, accountId,
                        localTokens.get(SoftTokenType.OATH_TOTP),
                        localTokens.get(SoftTokenType.OATH_OCRA), policy);
            }
            else if (jsonResp.has(PROTOCOL_ACTIVATION_CODE)) {

                PlatformDelegate.logDebug(logTag,
                        "createIdentityUsingRegPassword: classic token transfer response detected ...");

                // activate(policy) runs only if the provider is still unlicensed and the earlier
                // activate(null) left the failure code at Integer.MIN_VALUE.
                if ((licenseProvider != null) &&
                        !autoActivate && !licenseProvider.isLicensedForUse()) {

                    licenseProvider.activate(policy);
                }

                // Trimmed before use. An empty code leaves newIdentity null, which leads to the
                // clean-up and a null return.
                String activationCode = jsonResp.getString(PROTOCOL_ACTIVATION_CODE).trim();

                // create new Identity using the activation code
                if (!activationCode.isEmpty()) {

                    PlatformDelegate.logDebug(logTag,
                            "createIdentityUsingRegPassword: classic token transfer; persist identity ...");

                    newIdentity = IdentityProvider.generate(
                            identityName,
                            accountId,
                            activationCode, policy);
                }
            }

            if (newIdentity != null) {

                // check if the server holds a TEE license:
                boolean tokenTestEnhancementEnabled =
                        jsonResp.has(PROTOCOL_TEE_LICENSED) &&
                                SdkHelpers.toIntBoolean(jsonResp.getString(PROTOCOL_TEE_LICENSED));

                // teelicensed must be present and true when the TEE policy is at least REQUIRED.
                // For example, a reply without the key under a REQUIRED policy throws
                // noServerLicense before any enroll is sent.
                if (!tokenTestEnhancementEnabled && policy.getTeePolicy().isAtLeastRequired()) {

                    // TEE enhancement not enabled yet mandatory:
                    throw TrustedEnvironmentNotSupportedException.noServerLicense();
                }

                // finally, register (a.k.a. associate) device with
                // the provisioned identity:

                PlatformDelegate.logDebug(logTag,
                        "createIdentityUsingRegPassword: token success so far; register the identity ...");

                // Tokens stored by local activation are passed as inTee, so
                // postEnrollUsingOtpRequest does not store them again and still reports tee as 1.
                registered = this.registerIdentityUsingOtp(
                        commCallback,
                        notificationsSupported,
                        transactionsSupported,
                        onlineSupported,
                        offlineSupported,
                        newIdentity, policy.getTeePolicy(),
                        tokenTestEnhancementEnabled, !localTokens.isEmpty());
            }

        }
        catch (Exception ex) {

            // IdentityGuardMobileException and its subclasses propagate, which skips the clean-up
            // below. Any other exception is only logged and leaves registered false, so the
            // clean-up runs.
            rethrowIfIdentityGuardException(ex);
        }

        // On failure, the TOTP and OCRA tokens stored by local activation are deleted by their
        // IDs, freeing the storage slots, and null is returned.
        if (!registered) {

            /* clean-up new tokens */
            TokenExchangeProvider.SecuredTokenInfo secureToken = localTokens.get(SoftTokenType.OATH_TOTP);

            if (secureToken != null) {

                this.tokenManager
                        .getStorageProvider()
                        .deleteToken(secureToken.tokenId);
            }

            secureToken = localTokens.get(SoftTokenType.OATH_OCRA);

            if (secureToken != null) {

                this.tokenManager
                        .getStorageProvider()
                        .deleteToken(secureToken.tokenId);
            }

            return null;
        }

        return newIdentity;
    }

    /**
     * Retrieves the ConfigFile from a domain.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to notify interrupt this request.
     * @return the server's ConfigFile
     * @throws IdentityGuardMobileException
     */
    public ConfigFile fetchConfigurationFile(CommCallback commCallback) throws IdentityGuardMobileException {

        // Fetched from the server root rather than from /txnpoll, with no parameters.
        CommResult commResult = SdkHelpers.postRequest(
                commCallback, baseUrl + "/config.json", null);

        return ConfigFile.parseConfig(commCallback, baseUrl.replaceFirst("https://", ""), commResult);
    }

    /**
     * Requests the gettime transaction from the transaction server. A different
     * provider URL can be included as a response if the transaction server is
     * being migrated.
     * 
     * @param commCallback
     * @return The different provider URL, if transaction server is newly
     *         migrated, otherwise <code>null</code>.
     */
    public String fetchNewIdentityProvider(CommCallback commCallback) {

        CommResult commResult = null;

        try {

            // Always uses API version 4 and ignores the cached version. On success only the reply
            // headers matter.
            Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                    PROTOCOL_GET_TIME,
                    new String[] { PROTOCOL_APIVERSION, "4" },
                    new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN });
            commResult = SdkHelpers.postRequest(commCallback, getPollUrl(), params);
        }
        catch (Exception e) {
            PlatformDelegate.logWarning(logTag, "Exception requesting identity provider address from header");
            // A failed request returns null instead of throwing. Bad statuses and parse errors
            // below also end in null.
            return null;
        }

        // Check for redirect
        try {

            JSONObject jsonResponse = SdkHelpers.getJSONData(commResult, true);

            String status = jsonResponse.getString(PROTOCOL_STATUS);

            if (SdkHelpers.isStatusOk(status)) {

                // The new address is read only from a reply whose status is OK.
                return getNewIdentityProviderUrl(commResult);

            }
            else {

                PlatformDelegate.logWarning(logTag,
                        "Error Status requesting identity provider address from header: " + status);

            }
        }
        catch (Exception e) {

            PlatformDelegate.logWarning(logTag,
                    "Exception requesting identity provider address from header");
        }

        return null;
    }

    /**
     * Fetches the queued transactions for the passed {@link Identity}.
     * 
     * @param aIdentity {@link Identity} for which the transactions are retrieved
     * @param txnId Transaction identifiers, separated by '|'
     * @return the transactions, or <code>null</code> if none could be retrieved
     * @throws IdentityGuardMobileException
     */
    public ArrayList<Transaction> fetchQueueTransaction(CommCallback commCallback,
            Identity aIdentity, String txnId) throws
            IdentityGuardMobileException {

        if (aIdentity == null) {

            return null;
        }

        ArrayList<Transaction> txnList = null;

        // txnId may be a '|'-joined list from a version-6 poll. The reply's txns array holds one
        // object per transaction.
        CommResult commResult = postFetchRequest(commCallback, aIdentity, txnId, getApiVersion());

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            if (status.equals(PROTOCOL_STATUS_UNAUTHORIZED)) {
                throw new IdentityGuardMobileException("Unauthorized.");
            }

            if (SdkHelpers.isStatusOk(status)) {

                JSONArray txns = json.getJSONArray(PROTOCOL_TXNS);

                txnList = new ArrayList<Transaction>();

                // Each entry gets its details, date and metadata from populateTransaction, then
                // its own txnid and the identity's ID.
                for (int i = 0; i <= txns.length() - 1; i++) {

                    JSONObject txnObj = txns.getJSONObject(i);

                    Transaction txn = new Transaction();

                    populateTransaction(txn, txnObj);

                    txn.setTransactionId(txnObj.getString(PROTOCOL_TXNID));

                    txn.setIdentityId(aIdentity.getIdentityId());

                    // The mode is ONLINE only when the entry names one and ONLINE.test accepts it;
                    // otherwise it is CLASSIC.
                    String tmode = txnObj.has(PROTOCOL_TRANSACTION_MODE) ?
                            txnObj.getString(PROTOCOL_TRANSACTION_MODE) :
                            null;

                    txn.setTransactionMode(tmode != null && TransactionMode.ONLINE.test(tmode) ?
                            TransactionMode.ONLINE :
                            TransactionMode.CLASSIC);

                    txnList.add(txn);
                }
            }

            if (SdkHelpers.isStatusOk(status)) {

                if (txnList == null) {

                    PlatformDelegate.logError(logTag,
                            "Got transaction response , but response is empty.");
                    return null;
                }

                return txnList;

            }
            else if (status.equalsIgnoreCase(
                    PROTOCOL_STATUS_INVALID_TRANS)) {

                PlatformDelegate.logError(logTag,
                        "Invalid transaction requested.");
                return txnList;
            }
            else {

                PlatformDelegate.logError(logTag,
                        "No transaction returned. Status from server: " + status);
                return null;
            }
        }
        catch (Exception ex) {

            PlatformDelegate.logError(logTag,
                    "Error decoding transaction", ex);

            return null;
        }
    }

    /**
     * Fetches a {@link Transaction} using the passed {@link Identity} and transaction id.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by the application to
     *            notify interrupt this request.
     * @param aIdentity {@link Identity} for which the transaction needs to be retrieved.
     * @param txnId Transaction identifier to retrieve the transaction.
     * @return Returns the {@link Transaction} object for the given transaction id corresponding to
     *         the passed Identity.
     * @throws IdentityGuardMobileException
     */
    public Transaction fetchTransaction(CommCallback commCallback,
            Identity aIdentity, String txnId) throws
            IdentityGuardMobileException {

        if (aIdentity == null) {
            return null;
        }

        CommResult commResult = postFetchRequest(commCallback, aIdentity, txnId, getApiVersion());

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            // Branches on the version in the reply, not on the cached one. Below 6 the reply is a
            // single transaction object; from 6 on it holds a txns array.
            if (Integer.parseInt(json.getString(PROTOCOL_APIVERSION)) < 6) {

                String status = json.getString(PROTOCOL_STATUS);

                // The transaction is built before the status check, so an INVALID_TRANSACTION
                // reply still returns it with only its ID, identity and current date set.
                Transaction txn = new Transaction();

                txn.setTransactionId(txnId);
                txn.setIdentityId(aIdentity.getIdentityId());
                txn.setDate(new Date());

                if (SdkHelpers.isStatusOk(status)) {

                    populateTransaction(txn, json);

                    String tmode = json.has(PROTOCOL_TRANSACTION_MODE) ?
                            json.getString(PROTOCOL_TRANSACTION_MODE) :
                            null;

                    txn.setTransactionMode(TransactionMode.ONLINE.test(tmode) ?
                            TransactionMode.ONLINE :
                            TransactionMode.CLASSIC);

                }
                else if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                    // The fallback default is version 3. The new version is cached by
                    // negotiateApiVersion before the repeated fetch.
                    String fallbackVersion = negotiateApiVersion(json, 3);

                    // The fallback re-fetches with the negotiated version, which defaults to 3.
                    // Mode is set before the details here, the reverse of the first path, with the
                    // same result.
                    commResult = postFetchRequest(commCallback, aIdentity, txnId, fallbackVersion);

                    json = SdkHelpers.getJSONData(commResult, true);

                    status = json.getString(PROTOCOL_STATUS);

                    if (SdkHelpers.isStatusOk(status)) {

                        String tmode = json.has(PROTOCOL_TRANSACTION_MODE) ?
                                json.getString(PROTOCOL_TRANSACTION_MODE) :
                                null;

                        txn.setTransactionMode(tmode != null && TransactionMode.ONLINE.test(tmode) ?
                                TransactionMode.ONLINE :
                                TransactionMode.CLASSIC);

                        populateTransaction(txn, json);
                    }
                }

                // status is the fallback's when a retry ran, so the ID check and the return values
                // follow the last reply.
                if (SdkHelpers.isStatusOk(status)) {

                    // A reply for a different txnid keeps the requested ID on the transaction but
                    // drops the details, so details from another transaction are not returned.
                    if (!txnId.equals(json.getString(PROTOCOL_TXNID))) {

                        PlatformDelegate.logError(logTag,
                                "Got transaction, but received and requested IDs mismatch.");

                        txn.setDetails(null);
                    }

                    return txn;

                }
                else if (status.equalsIgnoreCase(
                        PROTOCOL_STATUS_INVALID_TRANS)) {

                    PlatformDelegate.logError(logTag,
                            "Invalid transaction requested.");

                    return txn;
                }
                else {

                    PlatformDelegate.logError(logTag,
                            "No transaction returned. Status from server: " + status);

                    return null;
                }
            }
            else {

                // Version 6 and above: the array is scanned for the requested ID. If no entry
                // matches, the last parsed entry is returned; an empty array returns null.
                JSONArray txns = json.getJSONArray(PROTOCOL_TXNS);

                Transaction txn = null;

                for (int i = 0; i <= txns.length() - 1; i++) {

                    JSONObject txnObj = txns.getJSONObject(i);

                    txn = new Transaction();

                    populateTransaction(txn, txnObj);

                    txn.setTransactionId(txnObj.getString(PROTOCOL_TXNID));

                    txn.setIdentityId(aIdentity.getIdentityId());

                    // Overrides the date set by populateTransaction. Here date is mandatory, and
                    // getInt throws when it is missing, ending in the catch with null. Seconds
                    // times 1000L gives milliseconds, e.g. 90 becomes 90000.
                    txn.setDate(new Date(txnObj.getInt(PROTOCOL_DATE) * 1000L));

                    String tmode = txnObj.has(PROTOCOL_TRANSACTION_MODE) ?
                            txnObj.getString(PROTOCOL_TRANSACTION_MODE) : null;

                    txn.setTransactionMode(tmode != null && TransactionMode.ONLINE.test(tmode) ?
                            TransactionMode.ONLINE :
                            TransactionMode.CLASSIC);

                    if (txn.getTransactionId().equals(txnId)) {
                        return txn;
                    }
                }

                // no match: the last transaction received, if any
                return txn;
            }
        }
        catch (Exception ex) {

            PlatformDelegate.logError(logTag,
                    "Error decoding transaction", ex);

            return null;
        }
    }

    /**
     * Registers the passed {@link Identity} with Entrust Identity Guard
     * forcefully.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to notify to interrupt this request.
     * @param aIdentity {@link Identity} ID for which registration is requested.
     * @param notificationsSupported Flag indicating if the device supports
     *            receiving push notifications.
     * @throws IdentityGuardMobileException
     */
    public boolean forceRegister(CommCallback commCallback,
            String newDeviceId,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported,
            Identity aIdentity) throws IdentityGuardMobileException {

        PlatformDelegate.logInfo(logTag, "forceRegister is called to register the identity forcibly register the identity");

        if (aIdentity == null) {

            return false;
        }

        // Unlike register, this enrolls unconditionally, without comparing device IDs or the
        // notification state first.
        return registerIdentity(commCallback, notificationsSupported,
                transactionsSupported, onlineSupported, offlineSupported, aIdentity);
    }

    /**
     * Fetches the ServerTime.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to interrupt this request.
     * @return Returns the ServerTime as a <code>Date</code> if successful.
     * @throws IdentityGuardMobileException if request fails
     */
    public Date getServerTime(CommCallback commCallback) throws IdentityGuardMobileException {

        // A cached version below 4 fails the check before any request is sent.
        String apiVersion = getApiVersion();

        // check required minimum api version:
        SdkHelpers.checkMinApiVersion(apiVersion, 4);

        Date dt = null;

        Hashtable<String, String> params = SdkHelpers.createTransactionParams(
                PROTOCOL_GET_TIME,
                new String[] { PROTOCOL_APIVERSION, apiVersion },
                new String[] { PROTOCOL_TYPE, PROTOCOL_TYPE_TOKEN });

        CommResult commResult = SdkHelpers.postRequest(commCallback, getPollUrl(), params);

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            if (SdkHelpers.isStatusOk(status)) {

                // time is in seconds, and multiplying by 1000L in long arithmetic avoids int
                // overflow, e.g. 5 becomes 5000 milliseconds.
                long tVal = json.getLong(PROTOCOL_TIME);

                dt = new Date(tVal * 1000L);
            }
            else if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                // Retry with the highest common version, or version 4:
                String fallbackVersion = negotiateApiVersion(json, 4);

                SdkHelpers.putTransactionParams(
                        params,
                        new String[][] { { PROTOCOL_APIVERSION, fallbackVersion } });

                commResult = SdkHelpers.postRequest(commCallback, getPollUrl(), params);

                json = SdkHelpers.getJSONData(commResult, true);

                status = json.getString(PROTOCOL_STATUS);

                if (SdkHelpers.isStatusOk(status)) {

                    long tVal = json.getLong(PROTOCOL_TIME);

                    dt = new Date(tVal * 1000L);
                }
                else {

                    // Thrown inside the try, so the catch below wraps it again in a new exception
                    // with the message prefix.
                    throw new IdentityGuardMobileException();
                }

            }
            else {

                // Without fallback, a bad status is only logged and the method returns null.
                PlatformDelegate.logError(logTag,
                        "Error requesting get-time: " + status);
            }
        }
        catch (Exception ex) {

            PlatformDelegate.logError(logTag,
                    "Error decoding response for gettime request.", ex);
            // Every failure inside the try becomes a new exception whose message has the cause's
            // message appended.
            throw new IdentityGuardMobileException("Error retrieving server time." + ex.getMessage());
        }

        return dt;
    }

    /**
     * Polls for {@link Transaction} for the passed {@link Identity}.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to notify interrupt this request.
     * @param aIdentity {@link Identity} for which the transaction needs to be retrieved.
     * @return Returns a {@link Transaction} object if available otherwise <code>null</code>.
     * @throws IdentityGuardMobileException
     */
    public Transaction poll(CommCallback commCallback,
            Identity aIdentity) throws IdentityGuardMobileException {

        Transaction txn = null;

        // Returns null without sending a request for a null identity, a null base URL, no
        // registration for transactions, or a policy that blocks use on this device.
        if (SdkHelpers.isAnyNull(aIdentity, baseUrl)) {

            return null;
        }

        if (!aIdentity.isRegisteredForTransactions() ||
                !aIdentity.isActivationOrUsageAllowed()) {

            PlatformDelegate.logDebug(logTag,
                    "Skipping polling for identity " +
                            aIdentity.getSerialNumber() +
                            " since it cannot be used on an unsecured device");

            return null;
        }

        // Two requests: poll for the ID, then fetch it. A null ID from the poll ends the call with
        // null.
        String txnId = pollForTransactionId(commCallback, aIdentity);

        if (txnId != null) {

            txn = fetchTransaction(commCallback, aIdentity, txnId);
        }

        return txn;
    }

    /**
     * Requests the FacePhi license status of the identities associated with
     * the given mobile ID.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to notify interrupt this request.
     * @param mobileID Mobile ID associated this mobile instance.
     * @return a map of serial numbers and their FacePhi license status
     *         (true = licensed, false = not licensed), or <code>null</code> if the
     *         server returned no result
     * @throws IdentityGuardMobileException
     */
    public Map<String, Boolean> pollIdentitiesForFacephiLicense(CommCallback commCallback,
            String mobileID) throws IdentityGuardMobileException {

        try {

            // Every failure in the try, including the exceptions thrown there, is rewrapped by the
            // catches below into IdentityGuardMobileException with a prefixed message.
            CommResult commResult = postGetLicenseKeysRequest(commCallback, mobileID, getApiVersion());

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            // An unsupported version or an invalid command means the server does not offer this
            // command. No version fallback is tried.
            if (SdkHelpers.isStatusUnsupportedVersion(status) ||
                    SdkHelpers.isStatusInvalidCommand(status)) {

                throw new IdentityGuardMobileException(
                        "getLicenseKeys API call:Unsupported fetchLicense API");
            }

            Map<String, Boolean> map = new HashMap<String, Boolean>();

            if (json.has(JSON_FACE_RESULT)) {

                // result is read as text and parsed into an array of objects, each with
                // serialNumber, success and an optional error.
                String licensed = json.getString(JSON_FACE_RESULT);

                JSONArray ja = new JSONArray(licensed);

                for (int i = 0; i < ja.length(); i++) {

                    JSONObject jo = ja.getJSONObject(i);

                    String serialNumber = jo.getString(JSON_RESPONSE_SERIALNUMBER);

                    Boolean license = jo.getBoolean(JSON_RESPONSE_FACEPHI_LICENSED);

                    PlatformDelegate.logInfo(logTag,
                            "Token: " + serialNumber + " ;facephi licensed ? " + license);

                    if (jo.has(JSON_RESPONSE_lICENSE_ERROR)) {

                        String error = jo.getString("error");

                        if (error != null) {

                            PlatformDelegate.logWarning(logTag,
                                    "No facephi License for identity: " +
                                            serialNumber +
                                            " ;Error: " + error);
                        }
                    }
                    // A serial number listed twice keeps the value of its last entry.
                    map.put(serialNumber, license);
                }
                return map;

            }
            else {
                // With no result key, a non-OK status throws, and an OK status returns null rather
                // than an empty map.
                if (!SdkHelpers.isStatusOk(status)) {

                    PlatformDelegate.logWarning(logTag,
                            "getLicenseKeys API call:Failed Server response:" +
                                    status);

                    throw new IdentityGuardMobileException(
                            "getLicenseKeys API call:Failed Server response:" +
                                    status);
                }
                else {
                    return null;
                }
            }
        }
        catch (JSONException e1) {

            PlatformDelegate.logError(logTag,
                    "getLicenseKeys API call:Problem getting or parsing JSON", e1);

            throw new IdentityGuardMobileException(
                    "getLicenseKeys API call:Caught JSONException:" + e1);
        }
        catch (Exception e2) {

            PlatformDelegate.logError(logTag,
                    "getLicenseKeys API call:Problem getting or parsing JSON", e2);

            throw new IdentityGuardMobileException(
                    "getLicenseKeys API call:Problem getting or parsing JSON:" + e2);
        }
    }

    /**
     * Polls for the transactions queued on the server for the passed {@link Identity}.
     * 
     * @param aIdentity {@link Identity} for which the transactions are retrieved
     * @return a {@link ArrayList} of {@link Transaction}
     * @throws IdentityGuardMobileException
     */
    public ArrayList<Transaction> pollQueue(CommCallback commCallback,
            Identity aIdentity) throws IdentityGuardMobileException {

        if (SdkHelpers.isAnyNull(aIdentity, baseUrl)) {
            return null;
        }

        if (!aIdentity.isRegisteredForTransactions() ||
                !aIdentity.isActivationOrUsageAllowed()) {

            PlatformDelegate.logDebug(logTag,
                    "Skipping pollqueue for identity " +
                            aIdentity.getSerialNumber() +
                            " since it cannot be used on an unsecured device");

            return null;
        }

        // The poll runs first. Its ID string is fetched as a single transaction below version 6,
        // or as a queue from version 6 on.
        String txnId = pollForTransactionId(commCallback, aIdentity);

        ArrayList<Transaction> txnList = null;

        // The branch uses the cached version after the poll, which the poll's fallback may already
        // have changed.
        if (this.getApiVersionNumber() < 6) {

            if (txnId == null) {
                return null;
            }

            txnList = new ArrayList<Transaction>();

            Transaction aTransaction = fetchTransaction(commCallback, aIdentity, txnId);

            txnList.add(aTransaction);

        }
        else {

            if (txnId != null) {

                txnList = fetchQueueTransaction(commCallback, aIdentity, txnId);
            }
        }

        return txnList;
    }

    /**
     * Register the passed {@link Identity} with Entrust Identity Guard.
     * 
     * @param commCallback Optional {@link CommCallback} which can be used by
     *            the application to notify interrupt this request.
     * @param newDeviceId Device Id for which registration is requested
     * @param notificationsSupported Flag indicating if the device supports
     *            receiving push notifications.
     * @param aIdentity {@link Identity} which needs to be registered
     * @throws IdentityGuardMobileException
     */
    public boolean register(CommCallback commCallback,
            String newDeviceId,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported,
            Identity aIdentity) throws IdentityGuardMobileException {

        // statusChanged records local changes to flags or device ID, and it is reported even when
        // no enroll request succeeds.
        boolean statusChanged = false;

        if (aIdentity == null) {
            return false;
        }

        // A null baseUrl or a null stored device ID makes server registration impossible. Every
        // registration flag is cleared, and the method reports only whether that clearing changed
        // anything. A null new device ID keeps the stored one.
        if (SdkHelpers.isAnyNull(baseUrl, aIdentity.getDeviceId())) {

            /*
             * missing baseUrl / deviceId: clear all registration flags
             */
            if (aIdentity.isRegisteredForNotifications()) {
                aIdentity.setRegisteredForNotifications(false);
                statusChanged = true;
            }

            if (aIdentity.isRegisteredForTransactions()) {
                aIdentity.setRegisteredForTransactions(false);
                statusChanged = true;
            }

            if (aIdentity.isRegisteredForOfflineTransactions()) {
                aIdentity.setRegisteredForOfflineTransactions(false);
                statusChanged = true;
            }

            if (aIdentity.isRegisteredForOnlineTransactions()) {
                aIdentity.setRegisteredForOnlineTransactions(false);
                statusChanged = true;
            }

            return statusChanged;
        }

        // Compares the stored notification flag with the requested one; e.g. stored true and
        // requested false gives true.
        boolean notificationsChanged =
                aIdentity.isRegisteredForNotifications() != notificationsSupported;

        boolean needsRegistration;

        // With no new device ID, enroll only when the identity is unregistered for every
        // transaction type or the notification choice changed.
        if (newDeviceId == null) {

            needsRegistration = aIdentity.isNotRegisteredForAnyTransactions() ||
                    notificationsChanged;
        }
        else {

            if (!newDeviceId.equals(aIdentity.getDeviceId())) {

                PlatformDelegate.logDebug(logTag, " We have a new device id so the device is no longer registered for transactions-->false");
                // The new ID is stored at once, so the enroll request below sends it.
                aIdentity.setDeviceId(newDeviceId);

                statusChanged = true;
            }

            // A notification change on an identity registered for transactions clears both flags,
            // which forces re-enrollment through needsRegistration.
            if (notificationsChanged && aIdentity.isRegisteredForTransactions()) {

                aIdentity.setRegisteredForTransactions(false);
                aIdentity.setRegisteredForNotifications(false);

                statusChanged = true;
            }

            // Non-short-circuit | on booleans; the result is the same as with ||.
            needsRegistration = aIdentity.isNotRegisteredForAnyTransactions() | statusChanged;
        }

        if (needsRegistration) {

            // The non-short-circuit | makes registerIdentity run even when statusChanged is
            // already true. The result is true if the local state changed or the enroll succeeded.
            return statusChanged | registerIdentity(commCallback,
                    notificationsSupported, transactionsSupported,
                    onlineSupported, offlineSupported, aIdentity);
        }
        else {
            return statusChanged;
        }
    }

    /**
     * Caches any integer string for this baseUrl. A value above SUPPORTED_VERSION is logged as a
     * warning but still stored, e.g. "7" is stored and later requests send 7. Non-numeric input is
     * logged and leaves the cache unchanged.
     */
    public void setApiVersion(String apiVersion) {

        try {

            int versionNumber = Integer.parseInt(apiVersion);

            if (versionNumber > SUPPORTED_VERSION) {

                PlatformDelegate.logWarning(logTag,
                        "API version provided for Transaction Component " +
                                baseUrl +
                                " is " + versionNumber +
                                ", and greater than the supported version " + SUPPORTED_VERSION);
            }

            storeApiVersion(apiVersion);
        }
        catch (NumberFormatException ex) {

            PlatformDelegate.logWarning(logTag,
                    "Invalid API version number provided for Transaction Component " + baseUrl, ex);
        }
    }

    /**
     * Sets the context and the TokenManager instance used in this
     * transactional component.
     * 
     * @param context Context where this object is used.
     */
    public void setContext(Context context) throws IdentityGuardMobileException {

        // Every call replaces the token manager with whatever the factory returns for a null
        // argument; the passed context is not handed to the factory.
        this.context = context;

        this.tokenManager = ThirdPartyTokenManagerFactory.getProvider(null);

    }

    /**
     * Checks whether the server time lies within the given window around
     * the device time.
     * 
     * @param commCallback Optional {@link CommCallback} to interrupt this request
     * @param syncWindowInSeconds allowed difference in seconds
     * @return <code>true</code> if the server time is within the window
     * @throws IdentityGuardMobileException
     */
    public boolean validateDeviceTimeAgainstServerWithWindow(CommCallback commCallback,
            long syncWindowInSeconds) throws IdentityGuardMobileException {

        timeSyncErrorMessage = null;

        // Window in milliseconds; e.g. 30 seconds gives 30000.
        long millis = syncWindowInSeconds * 1000L;

        // The window start is taken before the server round trip and the end after it, so the
        // accepted range widens by the request's duration. With a 30 s window, server times from
        // 30 s before the call to 30 s after the reply pass.
        long startTime = System.currentTimeMillis() - millis;

        boolean successful = true;

        // Get server time:
        Date dt = getServerTime(commCallback);

        // getServerTime returns null only when the reply status was bad and fallback is off. Other
        // failures throw out of this method before the message is set.
        if (dt == null) {

            // No server time: assume not in sync.

            timeSyncErrorMessage = "Unable to get time from server.";

            successful = false;

            PlatformDelegate.logError(logTag, timeSyncErrorMessage);
        }
        else {
            long serverTime = dt.getTime();

            long endTime = System.currentTimeMillis() + millis;

            if ((serverTime < startTime) ||
                    (serverTime > endTime)) {

                successful = false;

                // SimpleDateFormat uses the device's default locale and time zone for the message.
                SimpleDateFormat sdf =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // prepare error message for UI display:
                timeSyncErrorMessage = "Server time: " +
                        sdf.format(new Date(serverTime)) +
                        ", window start: " +
                        sdf.format(new Date(startTime)) +
                        ", window end: " +
                        sdf.format(new Date(endTime));
            }
        }

        return successful;
    }

    //
    // ============================ Confirmation code methods ============================
    //

    /**
     * Computes the OTP for the corresponding transaction. This can be used to
     * display the OTP to the user to be passed back as a response to securely
     * verify the user's presence.
     * 
     * <p>
     * Example:
     * 
     * <pre>
     * <code>
     *  Transaction txn = provider.fetchTransaction(commCallback, aIdentity, txnId);
     *  if (txn != null) {
     *  	String code = TransactionProvider.getConfirmationCode(aIdentity, txn);
     *  	//Show a message to the user asking him to type this into the web page.
     *  }
     * </code>
     * </pre>
     * 
     * </p>
     * 
     * @param aIdentity Identity for which the OTP needs to be generated.
     * @param aTxn The Transaction for which the OTP needs to be generated.
     * @return The generated OTP
     * @throws IdentityGuardMobileException
     */
    public static String getConfirmationCode(Identity aIdentity, Transaction aTxn)
            throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag,
                "getConfirmationCode3: enter ...");

        PlatformDelegate.logDebug(logTag,
                "AppNAme: " + aTxn.getAppName());
        PlatformDelegate.logDebug(logTag,
                "Identity: " + aTxn.getIdentityId());
        PlatformDelegate.logDebug(logTag,
                "dataToSign: " + new String(aTxn.computeDigest()));

        // The digest over the transaction's details is the OCRA challenge.
        byte[] challenge = aTxn.computeDigest();

        String confCode;

        ThirdPartyTokenManager tokenMgr =
                aIdentity.getTokenManagerInstance();

        // The OCRA response comes from the identity's token manager when that manager offers an
        // OTP provider. Otherwise it is computed locally from the seed.
        OTPProvider provider =
                tokenMgr == null ? null : tokenMgr.getOTPProvider();

        if (provider != null) {

            confCode = provider.generateOcraResponse(
                    aIdentity,
                    challenge, null);
        }
        else {

            // In the local path the suite template depends only on the identity's OTP length, and
            // no extra session input is passed to the generator.
            String ocraSuite = OcraSuite.templateFor(aIdentity.getOTPLength());

            confCode = OcraGenerator.generate(
                    ocraSuite,
                    aIdentity.getSeed(),
                    challenge,
                    null);
        }

        return confCode;
    }

    /**
     * Computes the Confirmation Code (OTP) for the corresponding transaction
     * ID. This can be used to display the OTP to the user to be passed back as a
     * response to securely verify the user's presence.
     * 
     * <p>
     * Example:
     * 
     * <pre>
     * <code>
     * String txnId = //Get from push notification or poll
     * String code = TransactionProvider.getConfirmationCode(aIdentity, txnId);
     * // Show a message to the user asking him to type this into the web page.
     * </code>
     * </pre>
     * 
     * </p>
     * 
     * @param aIdentity Identity for which the OTP needs to be generated.
     * @param aTxnId The Transaction ID for which the OTP needs to be generated.
     * @return The generated OTP.
     * @throws IdentityGuardMobileException
     */
    public static String getConfirmationCode(Identity aIdentity, String aTxnId)
            throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag,
                "getConfirmationCode(): enter");

        // The challenge is the digest of a synthetic transaction holding only the formatted serial
        // number, the same kind of transaction that changenotifyend signs.
        Transaction aTxn = createConfirmationCodeTransaction(aTxnId, aIdentity);

        PlatformDelegate.logDebug(logTag,
                "AppName: " + aTxn.getAppName() + ", Identity: " + aTxn.getIdentityId());

        byte[] challenge = aTxn.computeDigest();

        String confCode;

        ThirdPartyTokenManager tokenMgr = aIdentity.getTokenManagerInstance();

        OTPProvider provider =
                tokenMgr == null ? null : tokenMgr.getOTPProvider();

        if (provider != null) {

            confCode = provider.generateOcraResponse(
                    aIdentity,
                    challenge, null);
        }
        else {

            String ocraSuite = OcraSuite.templateFor(aIdentity.getOTPLength());

            confCode = OcraGenerator.generate(
                    ocraSuite,
                    aIdentity.getSeed(),
                    challenge,
                    null);
        }

        return confCode;
    }

    //
    // ============================ Static helper methods
    // ============================
    //

    public static boolean isLicenseAvailable(List<Identity> aIdentities) {

        // Serial numbers of identities holding a face license:
        List<String> factoryTokens = Arrays.asList("3468454891", "3283601221");

        // Checks each identity's serial number against the fixed list, sets the face license flag
        // on matches and returns true if at least one matched. An empty list returns false, and
        // identities that do not match are left unchanged.
        boolean returnVal = false;

        for (Identity identity : aIdentities) {

            if (factoryTokens.contains(identity.getSerialNumber())) {

                PlatformDelegate.logInfo(logTag,
                        "Identity:" + identity.getSerialNumber() + " holds a Face license");

                identity.setFaceLicenseAvailable(true);

                returnVal = true;
            }
        }

        return returnVal;
    }

    //
    // ============================ Private helper methods
    // ============================
    //

    private MobileSecurityPolicy parseSecurityPolicy(JSONObject json, String serialNumber) throws
            IdentityGuardMobileException {

        // The policy is built from the whole reply text, not from a single field.
        MobileSecurityPolicy policy = new MobileSecurityPolicy(json.toString());

        // Ensure device security policy is not violated:
        if (!policy.isActivationOrUsageAllowed()) {

            PlatformDelegate.logInfo(logTag,
                    "Policy does not allow for soft token with serial number " +
                            serialNumber +
                            " to be activated on an unsecured device");

            throw new IdentityGuardMobileException(
                    TransactionProvider.PROTOCOL_STATUS_UNSECURED_DEVICE);
        }

        // A TEE policy of at least REQUIRED needs a context, and the URL-only constructor leaves
        // it null.
        if ((this.context == null) && (policy.getTeePolicy().isAtLeastRequired())) {

            PlatformDelegate.logInfo(logTag,
                    "Context cannot be null if the TEE policy says REQUIRED.");

            throw TrustedEnvironmentNotSupportedException.unknown();
        }

        return policy;
    }

    /**
     * Reads the cached version for baseUrl under the map's lock. It falls back to
     * SUPPORTED_VERSION as text, "6", when nothing is cached or baseUrl is null.
     */
    private String getApiVersion() {

        String version;

        synchronized (apiVersions) {

            version = this.baseUrl != null ?
                    TransactionProvider.apiVersions.get(this.baseUrl) :
                    null;
        }

        return version == null ? Integer.toString(SUPPORTED_VERSION) : version;
    }

    /**
     * Prefers the reply's apiversion over apiversions, keeps the highest parsable entry that is
     * not above SUPPORTED_VERSION, and caches the result. For example, apiversions "2,4,8" with
     * fallback 3 gives "4", while "8" alone or unreadable entries give "3".
     */
    private String negotiateApiVersion(JSONObject json, int fallbackVersion) {

        int newVersion = -1;

        if (json == null) {

            // A null reply returns the fallback without caching it.
            return Integer.toString(fallbackVersion);
        }

        try {

            String versionList = json.has(PROTOCOL_APIVERSION) ?
                    json.getString(PROTOCOL_APIVERSION) :
                    json.has(PROTOCOL_APIVERSIONS_SUPPORTED) ?
                            json.getString(PROTOCOL_APIVERSIONS_SUPPORTED) :
                            "" + fallbackVersion;

            String[] versions = versionList.split(",");

            for (String version : versions) {

                try {
                    int versionNumber = Integer.parseInt(version);

                    if ((versionNumber > newVersion) && (versionNumber <= SUPPORTED_VERSION)) {

                        newVersion = versionNumber;
                    }
                }
                catch (NumberFormatException ignored) {
                    // not a valid integer, ignore ...
                }
            }

        }
        catch (JSONException ignored) {

            // no readable version list in the response
        }

        // -1 means no acceptable entry was found, so the caller's fallback is used, cached and
        // returned.
        String newVersionStr = String.valueOf(newVersion >= 0 ? newVersion : fallbackVersion);

        PlatformDelegate.logDebug(logTag, "Highest common API version " + newVersionStr);

        storeApiVersion(newVersionStr);

        return newVersionStr;
    }

    /**
     * Numeric form of the cached version. A non-numeric cached entry counts as 3, which selects
     * the pre-6 commands.
     */
    private int getApiVersionNumber() {

        try {

            return Integer.parseInt(getApiVersion());

        }
        catch (NumberFormatException ignored) {

            return 3;
        }
    }

    /**
     * Every protocol command is posted to this single endpoint.
     */
    private String getPollUrl() {

        return baseUrl + "/txnpoll";
    }

    /**
     * Looks the header up under this exact key and returns its first value only. A missing, null
     * or empty value gives null.
     */
    private String getNewIdentityProviderUrl(CommResult commResult) {

        Map<String, List<String>> headerMap = commResult.getHeaderFields();

        if ((headerMap == null) || headerMap.isEmpty()) {

            return null;
        }

        if (!headerMap.containsKey("X-New-Identity-Provider")) {

            return null;
        }

        if (headerMap.get("X-New-Identity-Provider") == null) {

            return null;
        }

        String newIdentityProviderUrl = headerMap.get("X-New-Identity-Provider").get(0);

        if (newIdentityProviderUrl == null || newIdentityProviderUrl.isEmpty()) {

            return null;
        }

        PlatformDelegate.logInfo(logTag,
                "Found new Identity Provider address:" + newIdentityProviderUrl);

        return newIdentityProviderUrl;
    }

    /*
     * Computes the auth token(s) from the seed, or through the token manager's OTP provider when
     * it has one.
     */
    private static String computeAuthToken(String txnIds, Identity aIdentity) throws
            IdentityGuardMobileException {

        // Starts empty; both branches overwrite it before it is returned.
        String auth = "";

        ThirdPartyTokenManager mgr = aIdentity.getTokenManagerInstance();

        // A '|'-list yields a token list in the same order, e.g. "t1|t2" gives
        // token(t1)|token(t2). Each token comes from the OTP provider when the manager has one,
        // and otherwise from an HMAC over the ID keyed with the seed.
        if (txnIds.contains("|")) {

            String[] txnIdList = txnIds.split("\\|");

            for (int i = 0; i < txnIdList.length; i++) {

                String token;

                if (mgr != null && mgr.hasOTPProvider()) {

                    token = computeOTP(mgr, aIdentity, txnIdList[i]);
                }
                else {

                    PlatformDelegate.logDebug(logTag, "Classic transactionID: " + txnIdList[i]);

                    token = OtpGenerator.computeHmacString(txnIdList[i], aIdentity.getSeed());
                }

                if (i == 0) {
                    auth = token;
                }
                else {
                    auth += "|" + token;
                }
            }

        }
        else if (mgr != null && mgr.hasOTPProvider()) {

            auth = computeOTP(mgr, aIdentity, txnIds);
        }
        else {

            PlatformDelegate.logDebug(logTag, "Classic transactionID: " + txnIds);

            auth = OtpGenerator.computeHmacString(txnIds, aIdentity.getSeed());
        }

        PlatformDelegate.logDebug(logTag, "Auth token computed");

        return auth;
    }

    /**
     * Asks the token manager's OTP provider for an HMAC over one transaction ID for this identity.
     */
    private static String computeOTP(ThirdPartyTokenManager mgr, Identity identity, String txnId) throws
            IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag,
                "Using token provider: " + mgr.getOTPProvider().getClass().getName());

        return mgr.getOTPProvider().getHmac(identity, txnId);
    }

    /**
     * Rethrows IdentityGuardMobileException and its subclasses unchanged. Any other exception is
     * only logged and the method returns normally, so callers go on with their failure defaults.
     */
    private void rethrowIfIdentityGuardException(Exception e) throws
            IdentityGuardMobileException {

        if (e instanceof IdentityGuardMobileException) {

            throw (IdentityGuardMobileException) e;
        }

        PlatformDelegate.logError(logTag,
                "Unexpected exception type", e);

    }

    /**
     * cache this data against a key, facilitating multiple protocol interactions
     */
    private synchronized void storeApiVersion(String apiVersion) {

        // With a null baseUrl nothing is cached, so getApiVersion keeps returning the default. The
        // map lock guards the shared entry across instances, while the method's own lock covers
        // only this instance.
        if (baseUrl != null) {

            PlatformDelegate.logInfo(
                    this.getClass().getSimpleName(),
                    "API version for Transaction Component " + baseUrl + " set to " + apiVersion);

            synchronized (apiVersions) {
                apiVersions.put(baseUrl, apiVersion);
            }
        }
    }

    /**
     * Posts the end request and, on OK, sets both registration flags on the identity. With
     * fallback enabled it retries once only when negotiation picked a version different from the
     * cached one, with 3 as the default. Any exception is logged and yields false.
     */
    private boolean sendChangeNotifyEnd(CommCallback commCallback,
            Identity aIdentity, String txnId, boolean notificationsEnabled,
            boolean transactionsSupported) throws IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag,
                "changeNotifyEnd: enter ...");

        CommResult commResult = postChangeNotifyEndRequest(commCallback, aIdentity, txnId,
                notificationsEnabled, transactionsSupported, getApiVersion());

        boolean succeed = false;

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            PlatformDelegate.logDebug(logTag,
                    "changeNotifyEnd: initial request status: " + status);

            if (SdkHelpers.isStatusOk(status)) {

                succeed = true;

                aIdentity.setRegisteredForNotifications(notificationsEnabled);
                aIdentity.setRegisteredForTransactions(transactionsSupported);
            }
            else if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                // Read before negotiateApiVersion overwrites the cache, so it holds the version
                // that was just used.
                int oldApiLevel = Integer.parseInt(getApiVersion());

                String newApiLevelStr = negotiateApiVersion(json, 3);

                // When negotiation returns the version already used, no retry is sent and the
                // failure is logged.
                if ((newApiLevelStr == null) || !newApiLevelStr.equals("" + oldApiLevel)) {

                    PlatformDelegate.logDebug(logTag,
                            "Changing API level to: " + newApiLevelStr);

                    commResult = postChangeNotifyEndRequest(
                            commCallback,
                            aIdentity,
                            txnId,
                            notificationsEnabled,
                            transactionsSupported,
                            newApiLevelStr);

                    json = SdkHelpers.getJSONData(commResult, true);

                    status = json.getString(PROTOCOL_STATUS);

                    if (SdkHelpers.isStatusOk(status)) {

                        succeed = true;

                        aIdentity.setRegisteredForNotifications(notificationsEnabled);
                        aIdentity.setRegisteredForTransactions(transactionsSupported);
                    }
                }
                else {

                    PlatformDelegate.logError(logTag,
                            "Unable to complete changing notification status via for soft token with serial # " +
                                    aIdentity.getSerialNumber() + ". Error is: " + status);
                }
            }
            else {

                PlatformDelegate.logError(logTag,
                        "Unable to complete changing notification status via for soft token with serial #" +
                                aIdentity.getSerialNumber() + ". Error is: " + status);
            }

        }
        catch (Exception ex) {

            PlatformDelegate.logError(logTag,
                    "Error decoding changeNotifyEnd message", ex);
        }

        return succeed;
    }

    /**
     * Sends a classic enroll with the cached version. Reply handling, including the fallback
     * retry, is shared with the OTP flow.
     */
    private boolean registerIdentity(CommCallback commCallback,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported,
            Identity aIdentity) throws IdentityGuardMobileException {

        CommResult commResult =
                postEnrollRequest(
                        commCallback,
                        notificationsSupported,
                        transactionsSupported,
                        onlineSupported,
                        offlineSupported,
                        getApiVersion(),
                        aIdentity);

        return this.handleRegistrationResult(commResult,
                commCallback,
                notificationsSupported,
                transactionsSupported,
                onlineSupported,
                offlineSupported,
                aIdentity);
    }

    /*
     * used on token exchange registration flow
     */
    private boolean registerIdentityUsingOtp(CommCallback commCallback,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported,
            Identity aIdentity, TeePolicy th, boolean isTeeLicensed,
            boolean inTee) throws IdentityGuardMobileException {

        // Sends an enroll with TEE handling. A fallback retry in handleRegistrationResult resends
        // through postEnrollRequest, which has no TEE parameters.
        CommResult commResult =
                postEnrollUsingOtpRequest(
                        commCallback,
                        notificationsSupported,
                        transactionsSupported,
                        onlineSupported,
                        offlineSupported,
                        getApiVersion(),
                        aIdentity, th, isTeeLicensed, inTee);

        return this.handleRegistrationResult(commResult,
                commCallback,
                notificationsSupported,
                transactionsSupported,
                onlineSupported,
                offlineSupported,
                aIdentity);
    }

    /**
     * Decides success from the reply, retries once at a negotiated version (default 2) when
     * fallback is enabled, and writes the registration flags. JSON errors return false; other
     * exceptions propagate.
     */
    private boolean handleRegistrationResult(CommResult commResult,
            CommCallback commCallback,
            boolean notificationsSupported, boolean transactionsSupported,
            boolean onlineSupported, boolean offlineSupported,
            Identity aIdentity) throws IdentityGuardMobileException {

        boolean succeed = false;

        PlatformDelegate.logDebug(logTag,
                "handleRegisterationCommResult: checking result status ...");

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            succeed = SdkHelpers.isStatusOk(status);

            PlatformDelegate.logDebug(logTag,
                    "handleRegisterationCommResult: status is: " + status + ", is success? " + succeed);

            boolean fallbackIsSuccess = false;

            if (!succeed && PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                String newApiLevelStr = negotiateApiVersion(json, 2);

                // Example: a negotiated "3" clears the online and offline flags before the retry,
                // while "4" or above keeps them.
                int apiLevel = Integer.parseInt(newApiLevelStr);

                // Below API level 4, drop online and offline registration:
                if (apiLevel < 4) {

                    aIdentity.setRegisteredForOnlineTransactions(false);

                    aIdentity.setRegisteredForOfflineTransactions(false);
                }

                commResult = postEnrollRequest(
                        commCallback,
                        notificationsSupported, transactionsSupported,
                        onlineSupported, offlineSupported,
                        newApiLevelStr,
                        aIdentity);

                json = SdkHelpers.getJSONData(commResult, true);

                fallbackIsSuccess = SdkHelpers.isStatusOk(json.getString(PROTOCOL_STATUS));

                succeed = fallbackIsSuccess;
            }

            if (succeed || fallbackIsSuccess) {

                // The registration code is cleared only on success, so a failed attempt can be
                // repeated with the same code.
                aIdentity.clearRegistrationCode();

                aIdentity.setRegisteredForTransactions(transactionsSupported);

                aIdentity.setRegisteredForNotifications(notificationsSupported);

                /*
                 * Online and offline transactions are only registered
                 * when no fallback was needed.
                 */
                aIdentity.setRegisteredForOnlineTransactions(
                        onlineSupported && (!fallbackIsSuccess));

                aIdentity.setRegisteredForOfflineTransactions(
                        offlineSupported && (!fallbackIsSuccess));

            }
            else {

                // status still holds the first reply's status, even after a failed fallback retry.
                // Any other status returns false.
                if (status.equals(TransactionProvider.PROTOCOL_STATUS_ACTIVATION_CODE_EXPIRED)) {
                    throw new ActivationCodeExpiredException();
                }
                else if (status.equals(TransactionProvider.PROTOCOL_STATUS_UNAUTHORIZED)) {
                    throw new IdentityGuardMobileException("Unauthorized.");
                }
            }
        }
        catch (JSONException ex) {

            PlatformDelegate.logError(logTag,
                    "Error decoding registration response.", ex);

            return false;
        }

        return succeed;
    }

    /**
     * Creates a {@link Transaction} object with a {@link TransactionDetail} detail of
     * {@link #PROTOCOL_SERIALNUMBER} with value having the passed Identity serial
     * number. This is required when the method {@link #getConfirmationCode(Identity, Transaction)}
     * method is called.
     * 
     * @param aTxnId The Transaction ID
     * @param aIdentity The Identity.
     * @return Returns the created {@link Transaction} object.
     */
    private static Transaction createConfirmationCodeTransaction(String aTxnId,
            Identity aIdentity) {

        PlatformDelegate.logDebug(logTag,
                "createConfirmationCodeTransaction: txnId: " + aTxnId);

        Transaction aTxn = new Transaction();

        aTxn.setTransactionId(aTxnId);

        aTxn.setIdentityId(aIdentity.getIdentityId());

        // The mode is always CLASSIC, whatever the server sent for this transaction.
        aTxn.setTransactionMode(TransactionMode.CLASSIC);

        TransactionDetail serialNumDetail = new TransactionDetail();

        serialNumDetail.setDetail(PROTOCOL_SERIALNUMBER);

        String serialNo = aIdentity.getSerialNumber();

        PlatformDelegate.logDebug(logTag,
                "SerNo: " + serialNo);

        // The serial number needs at least five characters, or substring throws; e.g. "1234567890"
        // becomes "12345-67890".
        String fmtSerialNo = serialNo.substring(0, 5) + "-" + serialNo.substring(5);

        serialNumDetail.setValue(fmtSerialNo);

        TransactionDetail[] details = { serialNumDetail };

        aTxn.setDetails(details);
        return aTxn;
    }

    /**
     * Returns the server's txnid, or null. After the first post, failures are logged rather than
     * thrown.
     */
    private String beginChangeNotify(CommCallback commCallback, Identity aIdentity) throws
            IdentityGuardMobileException {

        PlatformDelegate.logDebug(logTag,
                "changeNotifyBegin: enter");

        CommResult commResult = postChangeNotifyBeginRequest(commCallback, aIdentity, getApiVersion());

        String txnId = null;

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            if (SdkHelpers.isStatusOk(status)) {

                txnId = json.getString(PROTOCOL_TXNID);
            }
            else {

                // A single retry at a negotiated version, with 3 as the default. If that also fails,
                // null is returned.
                if (PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                    String newApiLevelStr = negotiateApiVersion(json, 3);

                    commResult = postChangeNotifyBeginRequest(commCallback, aIdentity, newApiLevelStr);

                    json = SdkHelpers.getJSONData(commResult, true);

                    status = json.getString(PROTOCOL_STATUS);

                    if (SdkHelpers.isStatusOk(status)) {

                        txnId = json.getString(PROTOCOL_TXNID);
                    }
                }
                else {

                    PlatformDelegate.logError(logTag,
                            "Unable to begin changing notification status for soft token with serial #" +
                                    aIdentity.getSerialNumber() + ". Status returned by server: " + status);
                }
            }

        }
        catch (Exception ex) {

            PlatformDelegate.logError(logTag,
                    "Error decoding changeNotifyBegin message", ex);

        }

        PlatformDelegate.logDebug(logTag,
                "changeNotifyBegin: txnId: " + txnId);

        return txnId;
    }

    /**
     * Fills details, date and metadata from one reply object. Missing or null transactioninfo
     * leaves the details unset, a missing date means now, and the defaults are lifetime 0,
     * priority 9 and queued false.
     */
    private static void populateTransaction(Transaction txn, JSONObject txnObj) throws Exception {

        if (txnObj.has(PROTOCOL_TRANSACTIONINFO) &&
                !txnObj.isNull(PROTOCOL_TRANSACTIONINFO)) {

            txn.setDetails(EncodingUtils.parseTransactionDetails(
                    txnObj.getJSONArray(PROTOCOL_TRANSACTIONINFO)));
        }

        if (txnObj.has(TransactionProvider.PROTOCOL_DATE)) {

            // date is epoch seconds read as an int, and multiplying by 1000L converts it to
            // milliseconds in long arithmetic.
            txn.setDate(new Date(txnObj.getInt(TransactionProvider.PROTOCOL_DATE) * 1000L));

        }
        else {

            txn.setDate(new Date());
        }

        txn.setAppName(txnObj.optString(PROTOCOL_APPNAME, null));

        txn.setSummary(txnObj.optString(PROTOCOL_SUMMARY, null));

        txn.setUserId(txnObj.optString(PROTOCOL_USERID, null));

        txn.setLifetime(txnObj.optInt(PROTOCOL_LIFETIME, 0));

        txn.setPriority(txnObj.optInt(PROTOCOL_PRIORITY, 9));

        txn.setQueueflag(txnObj.optBoolean(PROTOCOL_QUEUEFLAG, false));
    }

    /**
     * Returns the trimmed txnid, or from version 6 on the '|'-list txnids, or null. Every
     * exception is logged and yields null.
     */
    private String pollForTransactionId(CommCallback commCallback, Identity aIdentity) throws
            IdentityGuardMobileException {

        CommResult commResult = postPollRequest(commCallback, aIdentity, getApiVersion());

        String txnId = null;

        try {

            JSONObject json = SdkHelpers.getJSONData(commResult, true);

            String status = json.getString(PROTOCOL_STATUS);

            // apiversion is required in the reply; without it getString throws and the method
            // returns null.
            String reqVersion = json.getString(PROTOCOL_APIVERSION);

            // First fallback, used only below version 6: adopt the version the server reports and
            // poll again.
            if (getApiVersionNumber() < 6 &&
                    (SdkHelpers.isStatusUnsupportedVersion(status) ||
                            SdkHelpers.isStatusInvalidCommand(status))) {

                setApiVersion(reqVersion);

                commResult = postPollRequest(commCallback, aIdentity, getApiVersion());

                json = SdkHelpers.getJSONData(commResult, true);

                status = json.getString(PROTOCOL_STATUS);
            }

            // A second fallback, with 3 as the default, is tried only if the status is still not OK.
            if (!SdkHelpers.isStatusOk(status) && PlatformDelegate.isAutoApiVersionFallbackEnabled()) {

                // Retry with the highest common version, or version 3:
                String lowerVersion = negotiateApiVersion(json, 3);

                // status is not read again after this retry, and the ID is taken from whatever
                // this reply holds.
                commResult = postPollRequest(commCallback, aIdentity, lowerVersion);

                json = SdkHelpers.getJSONData(commResult, true);
            }

            // The key that is read depends on the cached version after any fallback, e.g. a
            // negotiated 5 reads txnid instead of txnids.
            if (getApiVersionNumber() >= 6) {

                if (json.has(PROTOCOL_TXNIDS)) {

                    txnId = json.getString(PROTOCOL_TXNIDS).trim();
                }
            }
            else {

                if (json.has(PROTOCOL_TXNID)) {

                    txnId = json.getString(PROTOCOL_TXNID).trim();
                }
            }

        }
        catch (Exception ex) {

            PlatformDelegate.logError(logTag,
                    "Error polling transaction.", ex);
        }

        return txnId;
    }
}
