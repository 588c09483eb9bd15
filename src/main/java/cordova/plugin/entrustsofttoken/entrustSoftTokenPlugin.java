/*
 * Connects Cordova JavaScript calls to a mobile soft-token SDK: execute matches each action name
 * to a private handler, which reads its input from the first element of the argument array and
 * answers through the CallbackContext. The activation handlers (QR code, manual entry, quick
 * online) create an Identity, encrypt its JSON with PlatformDelegate and store it Base64-encoded
 * in the private "Identity" preferences file. getIdentity reverses that path, re-encrypting with
 * new keys when the SDK demands it, and the OTP, transaction and unlock-response handlers all
 * start from it. Online transactions that are polled or fetched are cached as Gson JSON under
 * "tran_" plus their id, and authenticateTransaction reads them back from there, so a transaction
 * must be polled or fetched before it can be answered.
 */
package cordova.plugin.entrustsofttoken;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.solrator.identityGuard.mobile.sdk.ActivationLaunchUrlParams;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.LaunchUrlParams;
import com.solrator.identityGuard.mobile.sdk.OfflineActivationUrlParams;
import com.solrator.identityGuard.mobile.sdk.OfflineTransactionUrlParams;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.SecureOfflineActivationUrlParams;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionDetail;
import com.solrator.identityGuard.mobile.sdk.TransactionMode;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.TransactionResponse;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;
import com.solrator.identityGuard.mobile.sdk.exception.EncryptionRequiredException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.cyraria.android.safeaccess.BuildConfig;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All persistent state lives in SharedPreferences; the two instance fields only hold the most
 * recently parsed launch-link parameters, and each handler re-reads the stored identity rather
 * than caching it in memory.
 */
public class entrustSoftTokenPlugin extends CordovaPlugin {
    /**
     * Used both as the name of the SharedPreferences file and as the key inside it that holds the
     * encrypted, Base64-encoded identity JSON. An empty string under this key is treated
     * everywhere as "no token activated".
     */
    private final static String IDENTITY = "Identity";
    /**
     * Has two roles: it is the server address given to the TransactionProvider in registerOnline,
     * authenticateTransaction, pollPendingTransactions and fetchTransaction, and it is also a
     * preference key. Activation and saveIdentityUpdateToStorage write an empty string under that
     * key, and deleteToken removes it. quickOnlineActivation does not use it for its provider and
     * takes the address from the activation link instead.
     */
    private final static String REGISTRATION_URL = "https://tokens.example/igst";
    /**
     * Holds the last secure offline activation parameters parsed by qrCodeActivation; it is
     * written and read only within that one call and is overwritten by each new QR activation.
     */
    private SecureOfflineActivationUrlParams activateParams;
    /**
     * Holds the last offline transaction parameters parsed from a QR code.
     * handleOfflineTransaction and getTransactionCode each overwrite it and read it only within
     * the same call, so no value carries over between actions.
     */
    private OfflineTransactionUrlParams txnParams;

    /**
     * Cordova runs this once, before any action reaches execute. It hands the SDK the context and
     * application id that the encryption, launch-URL parsing and provider calls below rely on.
     */
    @Override
    protected void pluginInitialize() {
        // The application context, not the activity, is what every handler later passes to
        // PlatformDelegate and TransactionProvider as well.
        Context context = this.cordova.getActivity().getApplicationContext();
        // The delegate is initialized first. The token manager factory then receives the same
        // context, and after that the build's application id is registered with the delegate.
        PlatformDelegate.initialize(context);
        ThirdPartyTokenManagerFactory.setContext(context);
        PlatformDelegate.setApplicationId(BuildConfig.APPLICATION_ID);
    }

    /**
     * Matches the action name with exact, case-sensitive equals and returns true once a handler
     * has taken it. The real result reaches JavaScript later through callbackContext, and for
     * registerOnline that can happen on a worker thread. If an argument is missing or of the wrong
     * type, args.getString or getJSONObject throws a JSONException, which propagates to Cordova
     * before any handler runs.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // coolMethod takes a single string argument rather than an object.
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }

        // The argument object must carry string fields qrCode, securityCode and deviceId; the
        // handler reports a missing field as an invalid-params error.
        if (action.equals("qrCodeActivation")) {
            JSONObject data = args.getJSONObject(0);
            this.qrCodeActivation(data, callbackContext);
            return true;
        }

        // Expects string fields serialNumber, activationCode and deviceId, which are passed
        // straight to the SDK validators and generator.
        if (action.equals("manualInputActivation")) {
            JSONObject data = args.getJSONObject(0);
            this.manualInputActivation(data, callbackContext);
            return true;
        }

        if (action.equals("checkIdentityExistOrNot")) {
            String message = args.getString(0);
            this.checkIdentityExistOrNot(message, callbackContext);
            return true;
        }

        // Expects an object with a qrCode string holding an offline transaction link; the handler
        // only decodes and displays the transaction.
        if (action.equals("handleOfflineTransaction")) {
            JSONObject data = args.getJSONObject(0);
            this.handleOfflineTransaction(data, callbackContext);
            return true;
        }

        // getOTP reads nothing from args; everything it needs comes from the stored identity.
        if (action.equals("getOTP")) {
            this.getOTP(callbackContext);
            return true;
        }

        // Takes no arguments and clears the stored identity if there is one.
        if (action.equals("deleteToken")) {
            this.deleteToken(callbackContext);
            return true;
        }

        // Expects qrCode and userAction; the same QR link that handleOfflineTransaction decoded is
        // parsed again here to produce the confirmation code.
        if (action.equals("getTransactionCode")){
            JSONObject data = args.getJSONObject(0);
            this.getTransactionCode(data, callbackContext);
            return true;
        }

        // Calls the server through TransactionProvider.pollQueue on the thread that invoked
        // execute.
        if (action.equals("pollPendingTransactions")) {
            String message = args.getString(0);
            this.pollPendingTransactions(message, callbackContext);
            return true;
        }

        // Expects transactionId and userAction; the id must match a transaction already cached by
        // pollPendingTransactions or fetchTransaction.
        if (action.equals("authenticateTransaction")) {
            JSONObject data = args.getJSONObject(0);
            this.authenticateTransaction(data, callbackContext);
            return true;
        }

        // The string argument is used as the device id for online registration.
        if (action.equals("registerForPushNotif")) {
            String message = args.getString(0);
            this.registerForPushNotif(message, callbackContext);
            return true;
        }

        // Expects an object with a transactionId string to fetch from the server and cache.
        if (action.equals("fetchTransaction")) {
            JSONObject data = args.getJSONObject(0);
            this.fetchTransaction(data, callbackContext);
            return true;
        }

        // Expects activationUrl and deviceId; the server address comes from inside the link, not
        // from REGISTRATION_URL.
        if (action.equals("quickOnlineActivation")) {
            JSONObject data = args.getJSONObject(0);
            this.quickOnlineActivation(data, callbackContext);
            return true;
        }

        // Needs no arguments and no activated token, because the challenge comes from a static
        // Identity call.
        if (action.equals("generateUnlockChallenge")) {
            this.generateUnlockChallenge(callbackContext);
            return true;
        }

        // Expects challenge and response strings and checks them against the stored identity.
        if (action.equals("validateUnlockResponse")) {
            JSONObject data = args.getJSONObject(0);
            this.validateUnlockResponse(data, callbackContext);
            return true;
        }

        // Expects deviceId and deviceIdChanged strings; registerForPushNotif reuses this same
        // handler with a built object.
        if (action.equals("registerOnline")) {
            JSONObject data = args.getJSONObject(0);
            this.registerOnline(data, callbackContext);
            return true;
        }
        // Returning false tells Cordova the action name is unknown; no callback is invoked on this
        // path.
        return false;
    }

    /**
     * Runs the SDK's serial-number and activation-code validators and prints a line for each one
     * that throws. It creates no identity, stores nothing and reports nothing back to a caller, so
     * its only effect is console output.
     */
    public void createNewSoftTokenIdentity(String serialNumber, String activationCode){
        try {
            IdentityProvider.validateSerialNumber(serialNumber);
        }
        catch (Exception iie){
            System.out.println("Invalid serial number");
        }

        try{
            IdentityProvider.validateActivationCode(activationCode);
        }
        catch (Exception iie) {
            System.out.println("Invalid activation code");
        }

    }

    /**
     * Echoes the message back on success after running createNewSoftTokenIdentity with fixed
     * sample values. A null or empty message gets the error callback instead.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            createNewSoftTokenIdentity("1234", "5678");
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Clears the stored identity and the registration-URL key, but only if an identity string is
     * present. The "tran_" transaction entries stay in the file. Any exception is reported with
     * the same "not activated" message as the empty case.
     */
    private void deleteToken(CallbackContext callbackContext){
            try{
                SharedPreferences prefs = this.cordova.getActivity().getApplicationContext().getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPrefEditor = prefs.edit();
                // The empty-string default stands for an absent key, matching the test used in
                // getIdentity and checkIdentityExistOrNot.
                String tokenString = prefs.getString(IDENTITY, "");

                // This only checks that the string is present; nothing is decrypted, so even an
                // identity that would fail to decrypt can still be deleted.
                if (!tokenString.equals("")){
                    sharedPrefEditor.remove(IDENTITY);
                    sharedPrefEditor.remove(REGISTRATION_URL);
                    // commit writes synchronously, unlike the apply calls elsewhere, so the
                    // removal is on disk before success is reported.
                    sharedPrefEditor.commit();
                    callbackContext.success("Token was successfully reset");
                }
                else{
                    callbackContext.error("Token is not activated");
                }
            }
            catch (Exception e){
               callbackContext.error("Token is not activated");
            }
    }

    /**
     * Returns an object {otp, OTP_VALIDITY_PERIOD}. The code comes from the identity that
     * getIdentity decrypts fresh for this call.
     */
    private void getOTP(CallbackContext callbackContext){
        // A null here covers an absent key, a failed decryption and unparsable JSON, because
        // getIdentity swallows every exception.
        Identity identity = getIdentity();

        if(identity != null){
            try{
                JSONObject JSONOtp = new JSONObject();

                JSONOtp.put("otp",identity.getOTP());
                // The validity period is a class constant, so it is the same for every identity
                // and is sent alongside each code.
                JSONOtp.put("OTP_VALIDITY_PERIOD",Identity.OTP_VALIDITY_PERIOD);

                callbackContext.success(JSONOtp);
            }
            catch(JSONException je){
                callbackContext.error("Error when generating OTP");
            }
            catch(IdentityGuardMobileException e){
                callbackContext.error(e.getMessage());
            }
        }
        else{
            callbackContext.error("Token is not activated");
        }
    }

    /**
     * Performs the same load-and-decrypt steps as getIdentity but answers the callback directly.
     * Success means the stored data decoded, decrypted and parsed into an Identity. Every failure
     * along the way, including re-encryption problems, is reported as "Token is not activated".
     */
    private void checkIdentityExistOrNot(String message, CallbackContext callbackContext){
        Identity identity = null;

        try{
            Context context = this.cordova.getActivity().getApplicationContext();
            SharedPreferences prefs =  context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = prefs.edit();

            String encryptedStoredString = prefs.getString(IDENTITY, "");
            String storedRegistrationUrl = prefs.getString(REGISTRATION_URL, "");

            if(!encryptedStoredString.equals("")){
                // Base64.DEFAULT matches the flag used when the identity is stored, so the decode
                // mirrors the encode.
                byte[] keyStoreEncryptedData = Base64.decode(encryptedStoredString, Base64.DEFAULT);
                byte[] decryptedData = null;
                byte[] newKeyStoreEncryptedData = null;

                try {
                    decryptedData = PlatformDelegate.decryptData(context, keyStoreEncryptedData);
                } catch (EncryptionRequiredException ere) {
                    System.out.println("Decryption Exception!! Re-Encrypt data using new keys");
                    newKeyStoreEncryptedData = PlatformDelegate.reEncryptDataUsingNewKeys(context, keyStoreEncryptedData);
                    sharedPrefEditor.putString(IDENTITY, Base64.encodeToString(newKeyStoreEncryptedData, Base64.DEFAULT));
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the getString on the next line already sees the re-encrypted
                    // value.
                    sharedPrefEditor.apply();
                    String newEncMsgStr = prefs.getString(IDENTITY, "");
                    System.out.println("ReEncrypted new string:");
                    Log.i("Util", "ReEncrypted new string:" + newEncMsgStr);

                    byte[] enc = Base64.decode(newEncMsgStr, Base64.DEFAULT);
                    decryptedData = PlatformDelegate.decryptData(context, enc);
                }

                System.out.println("Init identity with stored data");
                // The JSON is parsed into a full Identity only to prove the stored data is usable;
                // the object is then discarded, and a parse failure falls to the outer catch.
                identity = new Identity(new JSONObject(new String(decryptedData)));
                callbackContext.success("Token is activated");
            }
            else{
                callbackContext.error("Token is not activated");
            }

        }
        catch(Exception e){
            callbackContext.error("Token is not activated");
        }

    }

    /**
     * Loads the stored identity: reads the Base64 string, decodes it, decrypts it through
     * PlatformDelegate (re-encrypting with new keys if required) and builds an Identity from the
     * JSON. Every call decrypts again and returns a new object, so changes a handler makes persist
     * only if it calls saveIdentityUpdateToStorage.
     */
    private Identity getIdentity(){
        Identity identity = null;

        try{
            Context context = this.cordova.getActivity().getApplicationContext();
            SharedPreferences prefs =  context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = prefs.edit();

            String encryptedStoredString = prefs.getString(IDENTITY, "");
            String storedRegistrationUrl = prefs.getString(REGISTRATION_URL, "");

            if(!encryptedStoredString.equals("")){
                byte[] keyStoreEncryptedData = Base64.decode(encryptedStoredString, Base64.DEFAULT);
                byte[] decryptedData = null;
                byte[] newKeyStoreEncryptedData = null;

                // This is the same recovery path as in checkIdentityExistOrNot: on
                // EncryptionRequiredException the stored value is replaced with a re-encrypted
                // copy before decrypting, so later calls take the normal path.
                try {
                    decryptedData = PlatformDelegate.decryptData(context, keyStoreEncryptedData);
                } catch (EncryptionRequiredException ere) {
                    System.out.println("Decryption Exception!! Re-Encrypt data using new keys");
                    newKeyStoreEncryptedData = PlatformDelegate.reEncryptDataUsingNewKeys(context, keyStoreEncryptedData);
                    sharedPrefEditor.putString(IDENTITY, Base64.encodeToString(newKeyStoreEncryptedData, Base64.DEFAULT));
                    sharedPrefEditor.apply();
                    String newEncMsgStr = prefs.getString(IDENTITY, "");
                    System.out.println("ReEncrypted new string:");
                    Log.i("Util", "ReEncrypted new string:" + newEncMsgStr);

                    byte[] enc = Base64.decode(newEncMsgStr, Base64.DEFAULT);
                    decryptedData = PlatformDelegate.decryptData(context, enc);
                }

                // new String uses the platform default charset, the same one getBytes() uses when
                // the identity is encrypted in the activation and save methods.
                identity = new Identity(new JSONObject(new String(decryptedData)));
            }

        }
        catch(Exception e){

        }

        // The catch block is empty, so any failure at all produces a null return; callers treat
        // null as "Token is not activated".
        return identity;
    }

    /**
     * Registers the stored identity for online transactions with the given device id. Registration
     * runs only if the identity is not yet registered or deviceIdChanged is exactly "true". The
     * network call runs on Cordova's thread pool, so the callback is completed from that worker.
     * Failures before the worker starts are reported on the calling thread.
     */
    private void registerOnline(JSONObject data, final CallbackContext callbackContext){
        try{
            final String deviceId = data.getString("deviceId");
            final String deviceIdChanged = data.getString("deviceIdChanged");

            // The identity is loaded on the calling thread and captured by the Runnable, which
            // then updates and saves it.
            final Identity identity = getIdentity();

            if(identity != null){
                try{
                    final Context context = this.cordova.getActivity().getApplicationContext();

                    // The provider is built before the registration check, so errors from its
                    // constructor or setContext reach the outer catches even when registration is
                    // skipped.
                    final TransactionProvider provider = new TransactionProvider(REGISTRATION_URL);
                    provider.setContext(context);

                    // Comparison is exact and case-sensitive. An already registered identity with
                    // deviceIdChanged "false" or "TRUE" skips the network and gets an immediate
                    // success.
                    if(!identity.isRegisteredForTransactions() || "true".equals(deviceIdChanged)){
                        System.out.println(" >>>>>> Identity NOT RegisteredForTransactions >>>> Try to register");
                        // Register online
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Register for transactions
                                    boolean registerWithDeviceId = true;

                                    // Only this one fixed device id turns the device-id flag off;
                                    // every other id is printed and registered with the flag set.
                                    if ("1574540486".equals(deviceId)) {
                                        registerWithDeviceId = false;
                                    }
                                    else{
                                        System.out.println("Device ID: " + deviceId);
                                    }
                                    // The three trailing true flags and the identity are passed to
                                    // the SDK unchanged; the same identity object is saved
                                    // afterwards.
                                    Boolean reg = provider.register(PlatformDelegate.getCommCallback(), deviceId, registerWithDeviceId, true, true, true, identity);

                                    if (reg) {
                                        // Saving before reporting success means a later
                                        // getIdentity sees whatever state register left in the
                                        // identity, so isRegisteredForTransactions can
                                        // short-circuit the next call.
                                        saveIdentityUpdateToStorage(identity);
                                        callbackContext.success("success");
                                    } else {
                                        callbackContext.error("Failed to register online");
                                    }
                                } catch (IdentityGuardMobileException igme) {
                                    System.out.println(REGISTRATION_URL);
                                    System.out.println("Error - TransactionProvider register - " + igme.getMessage());
                                    callbackContext.error(igme.getMessage());
                                } catch (Exception e) {
                                    System.out.println(REGISTRATION_URL);
                                    System.out.println("Error - TransactionProvider register - " + e.getMessage());
                                    callbackContext.error(e.getMessage());
                                }
                            }
                        });
                    }
                    else{
                        // The already-registered case answers immediately with no server call and
                        // no storage write.
                        callbackContext.success("success");
                    }
                }
                catch(IdentityGuardMobileException igme){
                    System.out.println(igme.getMessage());
                    callbackContext.error(igme.getMessage());
                }
                catch(Exception e){
                    System.out.println(e);
                    callbackContext.error("Error registering id");
                }
            }
            else{
                callbackContext.error("Token is not activated");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    /**
     * Activates a token from a secure offline QR link. The link is parsed into launch parameters,
     * which must be the secure offline activation type. These are decrypted with the user's
     * security code and checked against the device security policy, and the serial number and
     * activation code are validated. An identity with a 6-digit OTP is then generated, encrypted
     * and stored, and the reply is {serialNumber, registrationCode}.
     */
    private void qrCodeActivation(JSONObject data, CallbackContext callbackContext){
        try{
            String qrCode = data.getString("qrCode");
            String securityCode = data.getString("securityCode");
            String deviceId = data.getString("deviceId");

            if(qrCode != null){
                // parseLaunchUrl accepts an Intent, so the parsed URI is wrapped in an otherwise
                // empty Intent as its data.
                Uri uri = Uri.parse(qrCode);

                if(uri != null && uri.getQueryParameterNames() != null){
                    Intent intent = new Intent();
                    intent.setData(uri);

                    try{
                        LaunchUrlParams activateUrlParams = PlatformDelegate.parseLaunchUrl(intent);
                        // Any other link type, such as a plain online activation link, is answered
                        // with "Invalid QR Code" instead of being activated here.
                        if (activateUrlParams instanceof SecureOfflineActivationUrlParams) {
                            activateParams = (SecureOfflineActivationUrlParams) activateUrlParams;

                            try {
                                OfflineActivationUrlParams offlineActivationUrlParams = null;

                                // The security code entered by the user is the password for
                                // decrypting the link. Decryption failures surface as the SDK
                                // exceptions caught below, each with its own message.
                                offlineActivationUrlParams = activateParams.decryptUsingPassword(securityCode);

                                // The policy embedded in the link decides whether this device may
                                // activate; if not, the identity is never generated and nothing is
                                // stored.
                                if (!offlineActivationUrlParams.getMobileSecurityPolicy().isActivationOrUsageAllowed()) {
                                    callbackContext.error("Activation is not allowed on an unsecure device.");
                                }
                                else{
                                    String qrcodeSerialNumber = offlineActivationUrlParams.getSerialNumber();
                                    String qrcodeActivationCode = offlineActivationUrlParams.getActivationCode();
                                    System.out.println("REGISTRATION URL din qr code >>>>>>>> ");
                                    System.out.println(offlineActivationUrlParams.getRegistrationUrl());

                                    // Both values from the decrypted link must pass the SDK
                                    // validators before an identity is generated; && skips the
                                    // activation-code check when the serial number already fails.
                                    if(validateSerialNumber(qrcodeSerialNumber) && validateActivationCode(qrcodeActivationCode)){

                                        try {
                                            IdentityProvider provider = new IdentityProvider();
                                            // The identity is generated locally from the device id
                                            // and the two values in the link; the server is not
                                            // called on this path.
                                            Identity identity = provider.generate(deviceId, qrcodeSerialNumber, qrcodeActivationCode);
                                            // The length is set before serialization, so the
                                            // stored JSON is written after this change.
                                            identity.setOTPLength(6);

                                            //SAVE IDENTITY IN STORAGE
                                            Context context = this.cordova.getActivity().getApplicationContext();

                                            try{
                                                SharedPreferences prefs = context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
                                                SharedPreferences.Editor sharedPrefEditor = prefs.edit();
                                                // The identity's JSON text is turned into bytes with
                                                // the default charset, encrypted through the
                                                // delegate and stored as Base64, which is the exact
                                                // reverse of getIdentity's read path.
                                                byte[] keyStoreEncryptedData = PlatformDelegate.encryptData(context, identity.toJSON().toString().getBytes());
                                                sharedPrefEditor.putString(IDENTITY, Base64.encodeToString(keyStoreEncryptedData, Base64.DEFAULT));
                                                // Each new activation resets the registration-URL
                                                // key to an empty string.
                                                sharedPrefEditor.putString(REGISTRATION_URL, "");
                                                // apply returns before the disk write finishes;
                                                // later reads in this process still see the new
                                                // value at once.
                                                sharedPrefEditor.apply();

                                                JSONObject responseObject = new JSONObject();
                                                responseObject.put("serialNumber", qrcodeSerialNumber);
                                                // The registration code comes from the new identity
                                                // and is returned alongside the serial number taken
                                                // from the link.
                                                responseObject.put("registrationCode", identity.getRegistrationCode());
                                                callbackContext.success(responseObject);
                                            }
                                            catch(Exception e){
                                                callbackContext.error(e.getMessage());
                                            }
                                        } catch (Exception e) {
                                            System.out.println("Activation failed");
                                            System.out.println(e);
                                            callbackContext.error("Activation failed");
                                        }
                                    }
                                    else{
                                        callbackContext.error("Invalid serial number and / or activation code");
                                    }
                                }
                            } catch (MacMismatchException mme) {
                                System.out.println(mme);
                                callbackContext.error("MAC mismatch exception");
                            }
                            catch (BadBase64EncodingException bbe) {
                                System.out.println(bbe);
                                callbackContext.error("Bad Base64 Encoding Exception");
                            }
                            catch (IdentityGuardMobileException igme) {
                                System.out.println(igme);
                                callbackContext.error(igme.getMessage());
                            }
                        }
                        else{
                            callbackContext.error("Invalid QR Code");
                        }

                    }
                    catch(InvalidLaunchLinkException ille){
                        System.out.println(ille);
                        callbackContext.error("Invalid QR Code");
                    }
                    catch(IdentityGuardMobileException igme){
                        System.out.println(igme);
                        callbackContext.error(igme.getMessage());
                    }
                }
                else{
                    callbackContext.error("Invalid QR Code");
                }
            }
            else{
                callbackContext.error("Invalid QR Code");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    /**
     * Turns the SDK validator, which throws on bad input, into a boolean. Any exception at all,
     * not only SDK validation errors, yields false.
     */
    private boolean validateSerialNumber(String serialNumber){
        boolean result = false;

        try {
            IdentityProvider.validateSerialNumber(serialNumber);
            result = true;
        }
        catch (Exception iie){
            result = false;
        }

        return result;
    }

    /**
     * Works the same way as validateSerialNumber: true only if
     * IdentityProvider.validateActivationCode returns without throwing.
     */
    private boolean validateActivationCode(String activationCode){
        boolean result = false;

        try{
            IdentityProvider.validateActivationCode(activationCode);
            result = true;
        }
        catch (Exception iie) {
            result = false;
        }

        return result;
    }

    /**
     * Activates from a typed serial number and activation code. After validation it generates,
     * encrypts and stores the identity exactly as qrCodeActivation does and replies with the same
     * {serialNumber, registrationCode} object. No launch link is involved, so this path has no
     * security-code decryption and no device-policy check.
     */
    private void manualInputActivation(JSONObject data, CallbackContext callbackContext){
        try{
            String serialNumber = data.getString("serialNumber");
            String activationCode = data.getString("activationCode");
            String deviceId = data.getString("deviceId");

            // A bad serial number and a bad activation code both produce the same combined
            // message, so the caller cannot tell which one failed.
            if(validateSerialNumber(serialNumber) && validateActivationCode(activationCode)){
                try{
                    IdentityProvider provider = new IdentityProvider();
                    Identity identity = provider.generate(deviceId, serialNumber, activationCode);
                    identity.setOTPLength(6);
                    Context context = this.cordova.getActivity().getApplicationContext();

                    try{
                        SharedPreferences prefs = context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPrefEditor = prefs.edit();
                        byte[] keyStoreEncryptedData = PlatformDelegate.encryptData(context, identity.toJSON().toString().getBytes());
                        sharedPrefEditor.putString(IDENTITY, Base64.encodeToString(keyStoreEncryptedData, Base64.DEFAULT));
                        sharedPrefEditor.putString(REGISTRATION_URL, "");
                        sharedPrefEditor.apply();

                        JSONObject responseObject = new JSONObject();
                        responseObject.put("serialNumber", serialNumber);
                        responseObject.put("registrationCode", identity.getRegistrationCode());
                        callbackContext.success(responseObject);
                    }
                    catch(Exception e){
                        callbackContext.error(e.getMessage());
                    }
                }
                catch(Exception e){
                    System.out.println("Activation failed");
                    System.out.println(e);
                    callbackContext.error("Activation failed");
                }
            }
            else{
                callbackContext.error("Invalid serial number and / or activation code");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    /**
     * Decodes an offline transaction QR link and returns {transactionId, transactionDate,
     * details}. It only displays the transaction: nothing is cached and no response is set.
     * getTransactionCode parses the same link again to produce the confirmation code.
     */
    private void handleOfflineTransaction(JSONObject data, CallbackContext callbackContext){
        try{
            String qrCode = data.getString("qrCode");

            if(qrCode != null){
                Uri uri = Uri.parse(qrCode);
                if(uri != null && uri.getQueryParameterNames() != null){
                    Intent intent = new Intent();
                    intent.setData(uri);
                    try{
                        LaunchUrlParams launchUrlParams = PlatformDelegate.parseLaunchUrl(intent);
                        if (launchUrlParams instanceof OfflineTransactionUrlParams) {
                            // The link must be the offline transaction type; any other parsed type
                            // gets the "Handle offline transaction ERROR" reply.
                            txnParams = (OfflineTransactionUrlParams) launchUrlParams;
                            Identity identity = getIdentity();
                            if(identity != null){
                                // The link names a serial number. When it differs from the stored
                                // identity's, the transaction is rejected before the identity
                                // tries to read it.
                                if (identity.getSerialNumber().equals(txnParams.getSerialNumber())) {
                                    Transaction offlineTxn = identity.getOfflineTransactionFromUrlParams(txnParams);
                                    TransactionDetail[] details = offlineTxn.getDetails();

                                    JSONArray detailArray = new JSONArray();
                                    // Each TransactionDetail becomes an object {value, detail},
                                    // and the original order is kept in the array.
                                    for(int i = 0; i < details.length; i++){
                                        JSONObject detObj = new JSONObject();
                                        detObj.put("value", details[i].getValue());
                                        detObj.put("detail", details[i].getDetail());
                                        detailArray.put(detObj);
                                    }

                                    JSONObject responseObject = new JSONObject();
                                    responseObject.put("transactionId",offlineTxn.getTransactionId());
                                    // The date is formatted with day first and a 24-hour clock, in
                                    // the device's default time zone.
                                    String dateTimeStr = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(offlineTxn.getDate());
                                    System.out.println(dateTimeStr);
                                    responseObject.put("transactionDate",dateTimeStr); // transaction date to be sent in "dd-MM-yyyy HH:mm:ss"
                                    // This reply uses the key "details" and is not wrapped.
                                    // pollPendingTransactions and fetchTransaction use "detail"
                                    // inside a "response" wrapper, so callers must handle both
                                    // shapes.
                                    responseObject.put("details", detailArray);

                                    callbackContext.success(responseObject);
                                } else {
                                    callbackContext.error("Transaction cannot be decrypted for the given identity");
                                }
                            }
                            else{
                                callbackContext.error("Token is not activated");
                            }
                        }
                        else{
                            callbackContext.error("Handle offline transaction ERROR");
                        }
                    }
                    catch(JSONException je){
                        callbackContext.error("JSON Exception");
                    }
                    catch(InvalidLaunchLinkException ille){
                        callbackContext.error("Invalid QR Code - InvalidLaunchLinkException");
                    }
                    catch(IdentityGuardMobileException igme){
                        System.out.println("Invalid QR Code - IdentityGuardMobileException");
                        System.out.println(igme);
                        callbackContext.error(igme.getMessage());
                    }
                }
                else{
                    callbackContext.error("Invalid QR Code");
                }
            }
            else{
                callbackContext.error("Invalid QR Code - null qr code");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    /**
     * Answers a cached online transaction. The transaction stored under "tran_" plus its id is
     * read back, the user's response is set on it, and, for ONLINE mode only, a confirmation code
     * is computed and sent through the provider. The network call runs on the thread that invoked
     * execute.
     */
    private void authenticateTransaction(JSONObject data, CallbackContext callbackContext){
        try{
            String transactionId = data.getString("transactionId");
            String userAction = data.getString("userAction");

            Identity identity = getIdentity();

            if(identity != null){
                final Context context = this.cordova.getActivity().getApplicationContext();

                TransactionProvider provider = new TransactionProvider(REGISTRATION_URL);

                try{
                    provider.setContext(context);

                    SharedPreferences prefs =  context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPrefEditor = prefs.edit();

                    Gson gson  = new Gson();
                    // The key prefix must match the one written by pollPendingTransactions and
                    // fetchTransaction. A missing entry yields the empty default.
                    String jsonFromJavaObject = prefs.getString("tran_"+transactionId, "");
                    // Gson returns null for empty input, so a transaction that was never cached
                    // lands in the null check below rather than throwing.
                    Transaction transaction = gson.fromJson(jsonFromJavaObject, Transaction.class);
                    if (transaction == null) {
                        callbackContext.error("Transaction not found: " + transactionId);
                        return;
                    }

                    // Only the exact upper-case names CONFIRM, CANCEL and CONCERN are accepted.
                    // Anything else is rejected before any server call.
                    switch (userAction) {
                        case "CONFIRM":
                            transaction.setTransactionResponse(TransactionResponse.CONFIRM);
                            break;

                        case "CANCEL":
                            transaction.setTransactionResponse(TransactionResponse.CANCEL);
                            break;
                        case "CONCERN":
                            transaction.setTransactionResponse(TransactionResponse.CONCERN);
                            break;
                        default:
                            callbackContext.error("The selected action does not exist");
                            return;
                    }

                    // The mode is compared by its string form; offline transactions take the else
                    // branch and are answered by getTransactionCode instead.
                    if(transaction.getTransactionMode().toString().equals(TransactionMode.ONLINE.toString())){
                        // The code is computed after the response has been set, so it is derived
                        // from the transaction as it now stands.
                        String confirmationCode = TransactionProvider.getConfirmationCode(identity, transaction);

                        try{
                            Boolean sendResult = provider.authenticateTransaction(PlatformDelegate.getCommCallback(), identity, transaction, confirmationCode);

                            if(sendResult)
                            {
                                // The success text depends on the action the user chose, so the
                                // JavaScript side can show it directly.
                                switch (userAction) {
                                    case "CONFIRM":
                                        callbackContext.success("Transaction successfully confirmed");
                                        break;
                                    case "CANCEL":
                                        callbackContext.success("Transaction was canceled");
                                        break;
                                    case "CONCERN":
                                        callbackContext.success("Your concern was sent");
                                        break;
                                    default:
                                        callbackContext.success("Successfully Authenticate Transaction");
                                        break;
                                }
                            }
                            else {
                                callbackContext.error("Error authenticating transaction");
                            }
                        }
                        catch(IdentityGuardMobileException igme){
                            callbackContext.error(igme.getMessage());
                        }
                        catch(Exception e){
                            callbackContext.error("Error authenticating transaction: " + e.getMessage());
                        }
                    }
                    else{
                        // The actual mode name is put in the error text so the caller can see
                        // which mode was refused.
                        callbackContext.error("Invalid Transaction Mode: " + transaction.getTransactionMode().toString());
                    }
                }
                catch(IdentityGuardMobileException igme){
                    callbackContext.error(igme.getMessage());
                }
                catch(Exception e){
                    callbackContext.error(e.getMessage());
                }
            }
            else{
                callbackContext.error("Token is not activated");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    /**
     * Produces the confirmation code for an offline QR transaction entirely on the device. The
     * link is parsed as in handleOfflineTransaction, the serial numbers are checked, the user's
     * response is set, and the code from TransactionProvider.getConfirmationCode is returned as a
     * plain string. No server call or storage write takes place.
     */
    private void getTransactionCode(JSONObject data, CallbackContext callbackContext){
        try{
            String qrCode = data.getString("qrCode");
            String userAction = data.getString("userAction");

            if(qrCode != null){
                Uri uri = Uri.parse(qrCode);
                if(uri != null && uri.getQueryParameterNames() != null){
                    Intent intent = new Intent();
                    intent.setData(uri);
                    try{
                        LaunchUrlParams launchUrlParams = PlatformDelegate.parseLaunchUrl(intent);
                        if (launchUrlParams instanceof OfflineTransactionUrlParams) {
                            txnParams = (OfflineTransactionUrlParams) launchUrlParams;
                            Identity identity = getIdentity();
                            if(identity != null){
                                if (identity.getSerialNumber().equals(txnParams.getSerialNumber())) {
                                    Transaction offlineTxn = identity.getOfflineTransactionFromUrlParams(txnParams);

                                    // As in authenticateTransaction, only the exact upper-case
                                    // actions are accepted, and the response must be set before
                                    // the code is computed.
                                    switch (userAction) {
                                        case "CONFIRM":
                                            offlineTxn.setTransactionResponse(TransactionResponse.CONFIRM);
                                            break;
                                        case "CANCEL":
                                            offlineTxn.setTransactionResponse(TransactionResponse.CANCEL);
                                            break;
                                        case "CONCERN":
                                            offlineTxn.setTransactionResponse(TransactionResponse.CONCERN);
                                            break;
                                        default:
                                            callbackContext.error("The selected action does not exist");
                                            return;
                                    }

                                    // The code is returned as the success value itself, not
                                    // wrapped in an object.
                                    callbackContext.success(TransactionProvider.getConfirmationCode(identity, offlineTxn));
                                } else {
                                    callbackContext.error("Transaction cannot be decrypted for the given identity");
                                }
                            }
                            else{
                                callbackContext.error("Token is not activated");
                            }
                        }
                        else{
                            callbackContext.error("Handle offline transaction ERROR");
                        }
                    }
                    catch(InvalidLaunchLinkException ille){
                        callbackContext.error("Invalid QR Code - InvalidLaunchLinkException");
                    }
                    catch(IdentityGuardMobileException igme){
                        System.out.println("Invalid QR Code - IdentityGuardMobileException");
                        System.out.println(igme);
                        callbackContext.error(igme.getMessage());
                    }
                }
                else{
                    callbackContext.error("Invalid QR Code");
                }
            }
            else{
                callbackContext.error("Invalid QR Code - null qr code");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    /**
     * Overwrites the stored identity with the encrypted JSON of the given one and blanks the
     * registration-URL key, using the same encoding as the activation handlers. Exceptions are
     * printed and not rethrown, so the caller goes on as if the write had succeeded.
     */
    private void saveIdentityUpdateToStorage(Identity identity){
        try{
            Context context = this.cordova.getActivity().getApplicationContext();

            SharedPreferences prefs =  context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = prefs.edit();

            // The whole identity is re-serialized, so every change the SDK made to the object,
            // such as registration state or OTP length, is written.
            byte[] keyStoreEncryptedData = PlatformDelegate.encryptData(context, identity.toJSON().toString().getBytes());
            sharedPrefEditor.putString(IDENTITY, Base64.encodeToString(keyStoreEncryptedData, Base64.DEFAULT));
            sharedPrefEditor.putString(REGISTRATION_URL, "");

            sharedPrefEditor.apply();
        }
        catch(Exception e){
            System.out.println(e.getMessage());
        }

    }

    /**
     * Polls the server queue for the stored identity and caches each returned transaction under
     * "tran_" plus its id for later answering. The reply is an array of {response: {transactionId,
     * transactionDate, detail}}. For example, two pending transactions give two array entries and
     * two new preference keys.
     */
    private void pollPendingTransactions(String message, CallbackContext callbackContext){
        Identity identity = getIdentity();

        if(identity != null){
            try{
                final Context context = this.cordova.getActivity().getApplicationContext();
                TransactionProvider provider = new TransactionProvider(REGISTRATION_URL);
                provider.setContext(context);

                // A null result is reported as "No pending transactions", while an empty list
                // produces a successful empty array.
                ArrayList<Transaction> pendingTransactions = provider.pollQueue(PlatformDelegate.getCommCallback(),identity);
                if(pendingTransactions != null){
                    JSONArray transactionArray = new JSONArray();

                    System.out.println("pendingTransactions.size()");
                    System.out.println(pendingTransactions.size());

                    SharedPreferences prefs =  context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPrefEditor = prefs.edit();

                    for(int i = 0; i < pendingTransactions.size(); i++){
                        // Each transaction is serialized whole with Gson, so
                        // authenticateTransaction can rebuild the same object with fromJson.
                        Gson gson  = new Gson();
                        String jsonFromJavaObject = gson.toJson(pendingTransactions.get(i));

                        //save transaction model to shared preferences
                        sharedPrefEditor.putString("tran_"+pendingTransactions.get(i).getTransactionId(), jsonFromJavaObject);
                        // apply inside the loop commits the edits made so far each time; the
                        // in-memory preferences already hold every entry written before the
                        // callback fires.
                        sharedPrefEditor.apply();

                        JSONObject transactionObject = new JSONObject();
                        transactionObject.put("transactionId", pendingTransactions.get(i).getTransactionId());
                        // The date uses the same day-first pattern and default time zone as the
                        // other handlers, so the JavaScript side sees a single date format.
                        transactionObject.put("transactionDate", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(pendingTransactions.get(i).getDate()));

                        TransactionDetail[] details = pendingTransactions.get(i).getDetails();
                        JSONArray detailArray = new JSONArray();

                        for(int j = 0; j < details.length; j++){
                            JSONObject detObj = new JSONObject();
                            detObj.put("value", details[j].getValue());
                            detObj.put("detail", details[j].getDetail());
                            detailArray.put(detObj);
                        }

                        transactionObject.put("detail", detailArray);
                        JSONObject transactionWrapper = new JSONObject();
                        // Each transaction is wrapped under "response", the same shape
                        // fetchTransaction returns for a single transaction.
                        transactionWrapper.put("response", transactionObject);
                        transactionArray.put(transactionWrapper);
                    }

                    callbackContext.success(transactionArray);
                }
                else{
                    callbackContext.error("No pending transactions");
                }
            }
            catch(IdentityGuardMobileException igme){
                System.out.println(igme.getMessage());
                callbackContext.error(igme.getMessage());
            }
            catch(Exception e){
                System.out.println(e);
                callbackContext.error("Error registering id");
            }
        }
        else{
            callbackContext.error("Token is not activated");
        }
    }

    /**
     * Forwards a non-empty push token to registerOnline as the device id. A null or empty token
     * gets an error callback and nothing is sent.
     */
    private void registerForPushNotif(String message, CallbackContext callbackContext) throws JSONException {
        if (message != null && message.length() > 0) {
            // put returns the same JSONObject, so the chain builds {deviceId: message,
            // deviceIdChanged: "true"}. This forces registration even when the identity is already
            // registered.
            registerOnline(new JSONObject().put("deviceId", message).put("deviceIdChanged", "true"), callbackContext);
        } else {
            callbackContext.error("Token is null (push notifications)");
        }
    }

    /**
     * Fetches one transaction by id from the server, caches it under "tran_" plus its id for
     * authenticateTransaction, and returns a single {response: {transactionId, transactionDate,
     * detail}} object. That is the same shape as one element of pollPendingTransactions' array,
     * but not inside an array.
     */
    private void fetchTransaction(JSONObject data, CallbackContext callbackContext){
        try{
            String transactionId = data.getString("transactionId");
            Identity identity = getIdentity();

            if(identity != null){
                final Context context = this.cordova.getActivity().getApplicationContext();
                TransactionProvider provider = new TransactionProvider(REGISTRATION_URL);

                try{
                    provider.setContext(context);

                    Transaction transaction = provider.fetchTransaction(PlatformDelegate.getCommCallback(), identity, transactionId);

                    // A null transaction from the provider is reported as a fetch error and leaves
                    // the cache unchanged.
                    if(transaction != null){
                        SharedPreferences prefs =  context.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPrefEditor = prefs.edit();

                        Gson gson  = new Gson();
                        String jsonFromJavaObject = gson.toJson(transaction);

                        //save transaction model to shared preferences
                        sharedPrefEditor.putString("tran_"+transaction.getTransactionId(), jsonFromJavaObject);
                        sharedPrefEditor.apply();

                        JSONObject transactionObject = new JSONObject();
                        transactionObject.put("transactionId", transaction.getTransactionId());
                        transactionObject.put("transactionDate", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(transaction.getDate()));

                        TransactionDetail[] details = transaction.getDetails();
                        JSONArray detailArray = new JSONArray();

                        for(int i = 0; i < details.length; i++){
                            JSONObject detObj = new JSONObject();
                            detObj.put("value", details[i].getValue());
                            detObj.put("detail", details[i].getDetail());
                            detailArray.put(detObj);
                        }

                        transactionObject.put("detail", detailArray);
                        JSONObject transactionWrapper = new JSONObject();
                        transactionWrapper.put("response", transactionObject);
                        callbackContext.success(transactionWrapper);
                    }
                    else{
                        callbackContext.error("Fetch transaction error");
                    }
                }
                catch(IdentityGuardMobileException igme){
                    callbackContext.error(igme.getMessage());
                }
                catch(Exception e){
                    callbackContext.error(e.getMessage());
                }
            }
            else{
                callbackContext.error("Token is not activated");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    private String getAddress(String address) {
        return address.startsWith("https://") ? address : "https://" + address;
    }

    /**
     * Activates a token online from an activation link. The link must parse to
     * ActivationLaunchUrlParams, whose registration URL, serial number and registration password
     * feed createIdentityUsingRegPassword on a provider pointed at that URL. A non-null identity
     * gets a 6-digit OTP length and is saved, and the serial number is the success value. The
     * network call runs on the thread that invoked execute.
     */
    private void quickOnlineActivation(JSONObject data, CallbackContext callbackContext){
        try{
            String activationUrl = data.getString("activationUrl");
            String deviceId = data.getString("deviceId");

            // An empty activation URL is rejected before parsing. It gets the same "Quick online
            // activation failed" text used for a wrong link type.
            if (activationUrl != null && activationUrl.length() > 0) {
                System.out.println("Try to activate token in online mode");
                System.out.println("Activation URL: " + activationUrl);

                Uri uri = Uri.parse(activationUrl);

                if (uri != null && uri.getQueryParameterNames() != null) {
                    Intent intent = new Intent();
                    intent.setData(uri);

                    try {
                        LaunchUrlParams activateUrlParams = PlatformDelegate.parseLaunchUrl(intent);

                        if (activateUrlParams instanceof ActivationLaunchUrlParams) {
                            // The server address comes from the link itself and is passed through
                            // getAddress so the provider always receives an https URL.
                            String address = getAddress(((ActivationLaunchUrlParams) activateUrlParams).getRegistrationUrl());
                            String serialNumber = ((ActivationLaunchUrlParams) activateUrlParams).getSerialNumber();
                            String registrationPassword = ((ActivationLaunchUrlParams) activateUrlParams).getRegistrationPassword();
                            Identity identity = null;

                            try{
                                System.out.println("address: " + address);
                                final Context context = this.cordova.getActivity().getApplicationContext();
                                final TransactionProvider provider = new TransactionProvider(address);
                                provider.setContext(context);
                                System.out.println("serialNumber: " + serialNumber);
                                System.out.println("deviceId: " + deviceId);

                                // The registration password, serial number and device id come from
                                // the link and the caller. The four true flags are passed to the
                                // SDK as they stand.
                                identity = provider.createIdentityUsingRegPassword(
                                        PlatformDelegate.getCommCallback(),
                                        registrationPassword,
                                        serialNumber,
                                        deviceId,
                                        true,
                                        true,
                                        true,
                                        true);
                                if(identity != null) {
                                    identity.setOTPLength(6);
                                    // Saving also resets the registration-URL key, just as the
                                    // offline activation paths do.
                                    saveIdentityUpdateToStorage(identity);
                                    callbackContext.success(serialNumber);
                                }
                                else{
                                    callbackContext.error("Quick online activation error");
                                }
                            }
                            catch(IdentityGuardMobileException igme){
                                callbackContext.error(igme.getMessage());
                            }
                            catch(Exception e){
                                callbackContext.error(e.getMessage());
                            }
                        }
                        else{
                            callbackContext.error("Quick online activation failed");
                        }
                    }
                    catch (IdentityGuardMobileException igme) {
                        callbackContext.error(igme.getMessage());
                    }
                }
                else{
                    callbackContext.error("Quick online activation failed");
                }
            }
            else{
                callbackContext.error("Quick online activation failed");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

    /**
     * Calls the static Identity.getUnlockChallenge, so it works with or without a stored token and
     * touches no storage.
     */
    private void generateUnlockChallenge(CallbackContext callbackContext){
        String unlockChallenge = Identity.getUnlockChallenge();

        callbackContext.success(unlockChallenge);
    }

    /**
     * Checks an unlock response against its challenge using the stored identity. A wrong response
     * still produces a success callback with the string "false", so callers must read the value;
     * only a missing token or missing fields produce an error.
     */
    private void validateUnlockResponse(JSONObject data, CallbackContext callbackContext){
        try{
            String challenge = data.getString("challenge");
            String response = data.getString("response");
            Identity identity = getIdentity();
            if(identity != null){
                // The boolean from confirmUnlockCode is sent back as the text "true" or "false"
                // rather than as a JSON boolean.
                String unlockRespose = Boolean.valueOf(identity.confirmUnlockCode(challenge, response)).toString();
                callbackContext.success(unlockRespose);
            }
            else{
                callbackContext.error("Token is not activated");
            }
        }
        catch(JSONException je){
            System.out.println(je);
            callbackContext.error("Internal error - invalid params");
        }
    }

}
