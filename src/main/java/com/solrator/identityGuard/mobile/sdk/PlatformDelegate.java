package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.mobile.client.crypto.SystemRandom;
import com.solrator.identityGuard.mobile.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobile.crypto.android.PRNGFixes;
import com.solrator.identityGuard.mobile.sdk.exception.EncryptionRequiredException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;
import com.solrator.identityGuard.mobile.version.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The PlatformDelegate class adheres to the delegate software design pattern
 * and encapsulate platform specific (i.e. Android only) implementation details.
 */
public class PlatformDelegate {

    /**
     * The levels are ordered. A message is written when logLevel is at or above the message's
     * level, so OFF (0) suppresses everything.
     */
    public static final int      LOG_LEVEL_OFF                 = 0;
    public static final int      LOG_LEVEL_ERROR               = 1;
    public static final int      LOG_LEVEL_WARNING             = 2;
    public static final int      LOG_LEVEL_INFO                = 3;
    public static final int      LOG_LEVEL_DEBUG               = 4;

    public static final String APP_NAME = "IdG Mobile SDK";

    /**
     * Used for looking up the SSL/TLS protocols to be used.
     */
    public static final String HTTPS_PROTOCOL_SSLV3 = "SSLv3";
    public static final String HTTPS_PROTOCOL_TLSv1 = "TLSv1";
    public static final String HTTPS_PROTOCOL_TLSv11 = "TLSv1.1";
    public static final String HTTPS_PROTOCOL_TLSv12 = "TLSv1.2";

    /**
     * The default WARNING writes only errors and warnings.
     */
    private static int              logLevel                      = LOG_LEVEL_WARNING;

    /**
     * Null means the device has not been checked yet; isDeviceRooted sets it once.
     */
    private static Boolean          rootedCache;

    private static SystemRandom     randomGenerator;

    /**
     * Makes sure PRNGFixes.apply runs only once per process.
     */
    private static boolean          prngFixesApplied;

    private static CommCallback     commCallback;

    private static VersionInfo      versionInfo;

    private static String           applicationVersion;

    private static String           applicationId;

    private static String           applicationScheme;

    private static boolean          autoApiVersionFallback        = true;

    /**
     * Null means the API-level default from getAllowedSslProtocols applies.
     */
    private static String[]         allowedSslProtocols;

    /**
     * A flag indicating whether the logger has been configured.
     */
    private static boolean loggerConfigured = false;

    /**
     * The default supported SSL/TLS protocols for API Level 16 and above.
     */
    private static final String[] defaultSslProtocols = new String[] {HTTPS_PROTOCOL_TLSv1, HTTPS_PROTOCOL_TLSv11,
            HTTPS_PROTOCOL_TLSv12};

    /**
     * The legacy supported SSL/TLS protocols for API Level less than 16.
     */
    private static final String[] legacySslProtocols = new String[] {HTTPS_PROTOCOL_TLSv1};

    /**
     * Must stay in ascending order, because getApiVersion takes the last entry as the current
     * version.
     */
    private static final String[] allApiVersions = new String[] {"1", "2", "3", "4"};

    /**
     * Provides the device keys used by the legacy encryption scheme.
     */
    private static DeviceKeyManager deviceKeyManager;

    /**
     * See {@link RandomGeneratorIntf} for details of this method.
     *
     * @return a {@link RandomGeneratorIntf} instance.
     */
    static RandomGeneratorIntf getRandomGenerator() {
        // Null until initialize has run; each initialize call replaces it.
        return randomGenerator;
    }

    /**
     * Initializes the shared DeviceKeyManager at most once. Synchronized so two threads cannot
     * both run the initialization. A failure is only logged and leaves the field null, so the next
     * call tries again.
     */
    private static synchronized void initDeviceKeyManager(Context context) {
        if (deviceKeyManager == null) {
            try {

                DeviceKeyManager.init(context);
                deviceKeyManager = DeviceKeyManager.getInstance();

            } catch (Exception e) {
                Log.e("IGMobileSDK", "Failed to initialize DeviceKeyManager. ", e);
            }
        }
    }

    public static void addTimingSeed() {
    }

    private static void logDeviceInfo() {
        logInfo("IGMobileSDK", "Entrust IdentityGuard Soft Token SDK Version:  " +
                versionInfo.getFullVersion());
        logInfo("IGMobileSDK", "OS API Level:  " + Build.VERSION.SDK_INT);
        logInfo("IGMobileSDK", "Device Model:  " + Build.MANUFACTURER + " " +
                Build.MODEL + " (" + Build.PRODUCT + ")");

        Locale currentLocale = Locale.getDefault();

        logInfo("IGMobileSDK", "Current language:  " +
                currentLocale.getDisplayName(Locale.US));
    }

    /**
     * Legacy scheme: AES-CBC under the device key. The output is the 16-byte IV followed by the
     * ciphertext. Null or empty input returns null rather than throwing.
     */
    private static byte[] encryptLegacy(Context applicationContext, byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        // Make sure the device key manager is available
        initDeviceKeyManager(applicationContext);

        // If the key manager could not be initialized, it stays null. Then cipher.init below
        // throws, and its catch reports "Cipher key not supported".
        final int IV_SIZE = 16;
        byte[] iv = new byte[IV_SIZE];
        SecureRandom random;
        Cipher cipher;

        // Generate a random IV that should be different for each encryption operation
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch ( NoSuchAlgorithmException e ) {
            throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
        }
        random.nextBytes(iv);

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch ( NoSuchAlgorithmException e ) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
        } catch ( NoSuchPaddingException e ) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
        }



        try {

            cipher.init(Cipher.ENCRYPT_MODE, deviceKeyManager.getKey(),
                    new IvParameterSpec(iv));
        } catch ( Exception e ) {
            throw new RuntimeException("Cipher key not supported: " + e.toString());
        }
        byte[] encrypted;

        try {
            // Encrypt the data
            byte[] cryptData = cipher.doFinal(data);

            // Create a buffer that will contain the initialization vector followed by the encrypted data
            int bufferLen = IV_SIZE + cryptData.length;
            // PKCS5 padding always adds 1 to 16 bytes. So 20 bytes in gives 32 bytes of ciphertext
            // and a 48-byte buffer.
            byte[] buffer = new byte[bufferLen];

            // Copy the IV into the start of the buffer
            for ( int i = 0; i < IV_SIZE; i++ ) {
                buffer[i] = iv[i];
            }

            // Copy the encrypted data into the remainder of the buffer
            for ( int i = IV_SIZE; i < bufferLen; i++ ) {
                buffer[i] = cryptData[i - IV_SIZE];
            }
            encrypted = buffer;
        } catch ( BadPaddingException e ) {
            throw new RuntimeException("Cipher padding not supported: " + e.toString());
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("Cipher block size not supported: " + e.toString());
        }

        return encrypted;
    }

    /**
     * Returns iv followed by cipherText in a new array. For example, a 12-byte IV and 36 bytes of
     * ciphertext give 48 bytes.
     */
    private static byte[] concatBytes(byte[] iv, byte[] cipherText) {
        byte[] combined = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
        return combined;
    }

    /**
     * Returns encryptedData[from, to) as the IV and [to, end) as the data. With (0, 12), a 48-byte
     * input yields 12 and 36 bytes.
     */
    private static byte[][] splitIvAndData(byte[] encryptedData, int from, int to) {
        // Split the initialization vector from the cipher text
        byte[] iv = Arrays.copyOfRange(encryptedData, from, to);

        // Split the cipher text from the initialization vector
        byte[] data = Arrays.copyOfRange(encryptedData, to, encryptedData.length);

        byte[][] res = new byte[2][];
        res[0]=iv;
        res[1]=data;
        return res;
    }

    /**
     * Runs the already initialized cipher over data and returns iv followed by the result.
     */
    private static byte[] buildCipherPayload(Context applicationContext, Cipher cipher, byte[] data, byte[] iv)
            throws Exception {
        // Encrypt the data
        byte[] cipherText = cipher.doFinal(data);
        // The IV must come before the ciphertext because decryptGcm takes it from offset 0.
        return concatBytes(iv, cipherText);
    }

    private static byte[] encryptGcm(Context applicationContext, byte[] data) {

        try {

            // Load Keystore
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);


            // The key is generated only when the alias has no entry yet, so later calls and
            // decryptGcm all use the same key. Deleting or renaming the alias makes earlier output
            // undecryptable.
            SecretKey secretKey = getGcmSecretKey();
            if(secretKey == null) {
                // Randomized encryption is switched off in the spec below because the keystore
                // otherwise rejects the IV this method passes to cipher.init.
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // Build a KeyGenParameterSpec instance and specify the GCM block mode, and no padding,
                // as well as specifying that encryption keys do not require randomized encryption.
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder("EDC_SoftToken",
                                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .setRandomizedEncryptionRequired(false)
                                .build());

                // Create the Keystore entry.
                secretKey = keyGenerator.generateKey();
            }

            // Equivalent to Cipher.getInstance("AES/GCM/NoPadding")
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_GCM + "/"
                            + KeyProperties.ENCRYPTION_PADDING_NONE);

            // Instantiate a SecureRandom to generate a random IV, that should be different for each encryption operation.
            SecureRandom random = new SecureRandom();
            // GCM needs a 12-byte IV that is never reused with the same key. A repeated IV exposes
            // plaintext and allows forged tags. decryptGcm reads exactly these 12 bytes back from
            // the front.
            byte[] iv = new byte[12];
            random.nextBytes(iv);

            // Encrypt the data
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));

            // The output is the IV, then the ciphertext, then the tag. For example, 20 bytes in
            // gives 12 + 20 + 16 = 48 bytes out. A null data array fails inside and surfaces as
            // "Exception while encrypting".
            return buildCipherPayload(applicationContext, cipher, data, iv);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("AES/GCM/NoPadding cipher padding not supported",e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("AES/GCM/NoPadding algorithm Exception",e);
        } catch (CertificateException e) {
            throw new RuntimeException("Certificate not supported",e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("InvalidKey exception",e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Invalid algorithm parameter exception",e);
        } catch (KeyStoreException e) {
            throw new RuntimeException("KeyStore not supported",e);
        } catch (IOException e) {
            throw new RuntimeException("IOException",e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("No such provider exception",e);
        } catch (Exception e) {
            throw new RuntimeException("Exception while encrypting",e);
        }
    }

    /**
     * Checks fixed install locations first, then "su" in every PATH directory. For example, PATH
     * "/sbin:/system/bin" checks "/sbin/su" and "/system/bin/su". Any exception counts as not
     * found.
     */
    private static boolean hasSuBinary() {
        try {
            String[] places = {"/system/app/Superuser.apk", "/system/app/SuperSU/SuperSU.apk",
                    "/system/xbin/su", "/system/xbin/supolicy"};

            for (String where : places) {
                if (new File(where).exists()) {
                    return true;
                }
            }

            String[] paths = getPathDirectories();
            if (paths != null && paths.length > 0) {
                for (String path : paths) {
                    String suPath = path;
                    if (!path.endsWith("/")) {
                        suPath += "/";
                    }
                    suPath += "su";
                    if (new File(suPath).exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) { }
        return false;
    }

    private static byte[] decryptGcm(Context applicationContext, byte[] data) throws EncryptionRequiredException {
        byte[] decrypted = null;
        try {
            // The first 12 bytes are the IV written by encryptGcm. The rest is the ciphertext with
            // the 128-bit GCM tag on its end. Both sizes must match encryptGcm, or no stored value
            // can be read back.
            byte[][] res = splitIvAndData(data, 0, 12);
            byte[] iv = res[0];
            byte[] cipherText = res[1];

            // This is null when the keystore has no entry under the alias, for example before
            // anything was encrypted on this device.
            SecretKey secretKey = getGcmSecretKey();

            // Equivalent to Cipher.getInstance("AES/GCM/NoPadding");
            Cipher cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_GCM + "/"
                            + KeyProperties.ENCRYPTION_PADDING_NONE);

            //Use iV and GCM parameter spec as the cipher is set to GCM mode.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            decrypted = cipher.doFinal(cipherText);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("AES/GCM/NoPadding algorithm Exception",e);
        } catch (InvalidKeyException e) {
            // A key the keystore no longer accepts is reported as EncryptionRequiredException, so
            // the caller can recover by re-encrypting instead of getting a RuntimeException.
            throw new EncryptionRequiredException("Encryption Key might not usable any more." +
                    "Re encrypt data using reEncryptData method and try to decrypt the newly encrypted data");
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Invalid algorithm parameter exception",e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("AES/GCM/NoPadding no padding exception",e);
        } catch (BadPaddingException e) {
            // GCM reports a failed tag check as AEADBadTagException, which is a subclass of
            // BadPaddingException. So a wrong key or altered data also ends up here.
            throw new EncryptionRequiredException("Encryption Key might not usable any more." +
                    "Re encrypt data using reEncryptData method and try to decrypt the newly encrypted data");
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(" Illegal block size exception. ",e);
        } catch (Exception e) {
            throw new RuntimeException(" Decryption Exception. ",e);
        }

        return decrypted;
    }

    /**
     * Looks up the AndroidKeyStore entry under the alias that encryptGcm creates. Returns null
     * when there is no such entry. The cast assumes the entry is a secret key.
     */
    private static SecretKey getGcmSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("EDC_SoftToken", null);
        SecretKey secretKey = null;
        if(secretKeyEntry != null) {
            secretKey = secretKeyEntry.getSecretKey();
        }
        return secretKey;
    }

    /**
     * Reverses encryptLegacy; the first 16 bytes are the IV. Null or empty input returns null.
     * Input shorter than 16 bytes makes payloadSize negative, and the array allocation throws.
     */
    private static byte[] decryptLegacy(Context applicationContext, byte[] data) {
        if ( data == null || data.length == 0 ) {
            return null;
        }

        // Make sure the device key manager is available
        initDeviceKeyManager(applicationContext);

        // Create buffers that will be used to store the initialization vector and the cipher text.
        final int IV_SIZE = 16;
        byte[] iv = new byte[IV_SIZE];

        // Split the initialization vector and the encrypted event data
        int payloadSize = data.length - IV_SIZE;
        byte[] encrypted = new byte[payloadSize];

        // Get the initialization vector from the start of the data
        for ( int i = 0; i < IV_SIZE; i++ ) {
            iv[i] = data[i];
        }

        // Copy the encrypted data from the end of the cipher text into
        // the buffer.
        for ( int i = 0; i < payloadSize; i++ ) {
            encrypted[i] = data[i + IV_SIZE];
        }

        Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch ( NoSuchAlgorithmException e ) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
        } catch ( NoSuchPaddingException e ) {
            throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
        }

        byte[] decrypted;
        // If the primary device key is refused at init, the fallback key is tried. With no
        // fallback key the error is rethrown.
        try {
            cipher.init(Cipher.DECRYPT_MODE, deviceKeyManager.getKey(), new IvParameterSpec(iv));

        } catch ( Exception e ) {
            SecretKey key = deviceKeyManager.getFallbackKey();
            if(key == null) {
                throw new RuntimeException("Cipher key not supported: " + e.toString());
            } else {
                try {

                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                } catch ( Exception ex ) {
                    throw new RuntimeException("Cipher key not supported: " + ex.toString());
                }
            }
        }
        // CBC does not check the key at init, so a wrong key usually shows up only here, as a
        // padding error. That is why a doFinal failure retries with the fallback key.
        try {
            decrypted = cipher.doFinal(encrypted);
        } catch (Exception e) {
            if(deviceKeyManager.getFallbackKey() == null) {
                throw new RuntimeException("Cipher completion error: " + e.toString());
            } else {
                try {

                    cipher.init(Cipher.DECRYPT_MODE, deviceKeyManager.getFallbackKey(), new IvParameterSpec(iv));
                    decrypted = cipher.doFinal(encrypted);
                } catch (BadPaddingException ex) {
                    throw new RuntimeException("Cipher padding not supported: " + ex.toString());
                } catch (IllegalBlockSizeException ex) {
                    throw new RuntimeException("Cipher block size not supported: " + ex.toString());
                } catch (InvalidKeyException | InvalidAlgorithmParameterException ex) {
                    throw new RuntimeException("Cipher key not supported: " + ex.toString());
                }
            }
        }

        return decrypted;
    }

    /**
     * Indicates whether or not the device is built using test keys or not.
     */
    private static boolean isTestKeysBuild() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Returns null when the variable is unset or empty, so callers must check for null. ":" is the
     * separator, so "/a:/b" gives ["/a", "/b"].
     */
    private static String[] getPathDirectories() {
        String rawPath = System.getenv("PATH");
        String[] pathSeparated = null;
        if (rawPath != null && rawPath.length() > 0) {
            pathSeparated = rawPath.split(":");
        }

        return pathSeparated;
    }

    // check whether the su binary can be located with "which"
    private static boolean hasSuWhichBinary() {
        ArrayList<String> suPaths = (new CommandRunner()).runCommand(SuCheckCommand.check_su_binary);
        return suPaths != null && !suPaths.isEmpty();
    }

    // check kernel version from the os.version system property
    private static boolean hasCustomKernel() {
        Locale locale = Locale.getDefault();
        String kernelVersion = System.getProperty("os.version").toLowerCase(locale);
        if ((kernelVersion.contains("cyanogenmod")) || (kernelVersion.contains("modaco"))
                || (kernelVersion.contains("miui"))) {
            Log.w("IGMobileSDK", "device is not secure: device using custom kernel [" + kernelVersion + "]");
            return true;
        }
        return false;
    }

    // check for devices using custom build
    private static boolean hasCustomBuild() {
        Locale locale = Locale.getDefault();
        String display = Build.DISPLAY.toLowerCase(locale);

        if ((display.contains("cyanogen")) || (display.contains("modaco"))
                || (display.contains("miui")) || (display.contains("darkforest"))) {
            Log.w("IGMobileSDK", "device is not secure: device using custom build [" + display + "]");
            return true;
        }

        return false;
    }

    /**
     * Available commands used to check for superuser file.
     */
    private enum SuCheckCommand {
        /**
         * The arguments go to exec as they are, with no shell in between.
         */
        check_su_binary(new String[] {"/system/xbin/which", "su"});

        String[] commandArgs;

        SuCheckCommand(String[] commandArgs) {
            this.commandArgs = commandArgs;
        }
    }

    /**
     * Command runner class for checking for superuser file.
     */
    private static class CommandRunner {
        /**
         * Returns null only when the process cannot be started. Otherwise it returns the output
         * lines, which may be an empty list. A read error keeps the lines read so far.
         */
        public ArrayList<String> runCommand(SuCheckCommand command) {
            Process process;
            try {
                process = Runtime.getRuntime().exec(command.commandArgs);
            } catch (Exception ignored) {
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            ArrayList<String> out = new ArrayList<String>();
            try {
                while ((line = in.readLine()) != null) {
                    out.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
                process.destroy();
            }
            return out;
        }
    }

    /**
     * Returns the array of Identity Guard API versions in ascending order.
     *
     * @return the supported API versions.
     */
    public static String[] getAllApiVersions() {
        return allApiVersions;
    }

    /**
     * Returns the array of supported SSL/TLS protocols.
     *
     * @return the allowed SSL protocols.
     */
    public static String[] getAllowedSslProtocols() {
        // A list set through setAllowedSslProtocols wins on every API level. Otherwise the default
        // depends on whether the API level is below 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return allowedSslProtocols != null ? allowedSslProtocols : legacySslProtocols;
        } else {
            return allowedSslProtocols != null ? allowedSslProtocols : defaultSslProtocols;
        }
    }

    /**
     * Returns the Identity Guard client API version.
     *
     * @return the client API version.
     */
    public static String getApiVersion() {
        // Returns the last, newest entry, currently "4".
        return allApiVersions[allApiVersions.length - 1];
    }

    /**
     * Returns the application ID.
     *
     * @return the application identifier.
     */
    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Returns the application scheme.
     *
     * @return the application scheme.
     */
    public static String getApplicationScheme() {
        return applicationScheme;
    }

    /**
     * Returns the application version.
     *
     * @return the application version.
     */
    public static String getApplicationVersion() {
        // Falls back to the SDK's own version when the app has set none. This needs initialize to
        // have run first.
        return applicationVersion != null ? applicationVersion : versionInfo.getVersion();
    }

    /**
     * Returns the communication call back implementer.
     *
     * @return the communication callback {@link CommCallback}.
     */
    public static CommCallback getCommCallback() {
        return commCallback;
    }

    /**
     * Returns the complete version information.
     *
     * @return the complete version information.
     */
    public static String getFullVersion() {
        return versionInfo.getFullVersion();
    }

    /**
     * Returns the current log level of the SDK.
     *
     * @return the SDK log level.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Returns the platform ID.
     *
     * @return the platform identifier.
     */
    public static String getPlatform() {
        return "ANDROID";
    }

    /**
     * Returns the version information.
     *
     * @return the version information.
     */
    public static String getVersion() {
        return versionInfo.getVersion();
    }

    /**
     * A platform initialize routine to initialize required platform specific elements
     *
     * @param context
     */
    public static void initialize(Context context) {

        // Initialize the PRNGFixes in case they haven't already been done. This needs to be done only once.
        if (!prngFixesApplied) {
            PRNGFixes.apply();
            prngFixesApplied = true;
        }

        //initialize the system random implementation
        randomGenerator = new SystemRandom();

        // Replaces any callback set earlier through setCommCallback, so a custom callback must be
        // set after this call.
        commCallback = DefaultCommCallback.getInstance(context);
        // Must be set before logDeviceInfo, which reads it. getVersion and getFullVersion also
        // depend on it.
        versionInfo = new VersionInfo();

        // Some useful info to collect
        logDeviceInfo();
    }

    /**
     * A method to initialize the face recognition license.
     *
     * @param license A license file
     * @param identityArray {@link List} of {@link Identity} that are enrolled on the device.
     * @param applicationContext The Application Context.
     * @return A list corresponding to the valid enrolled {@link Identity}
     * @throws IdentityGuardMobileException
     */
    public static List<Identity> initializeFaceRecognitionLicense(String license, List<Identity> identityArray, Context applicationContext) throws IdentityGuardMobileException {
        return FaceRecognitionManager.initialize(license, identityArray, applicationContext);
    }

    /**
     * Provides the matcher license manager instance.
     *
     * @return the matcher license manager object.
     */
    public static Object getFacephiMatcherLicenseManager() {
        return FaceRecognitionManager.getMatcher();
    }

    /**
     * Indicates a flag for automatic API version fallback.
     *
     * @return the flag indicating whether or not automatic fallback is enabled.
     */
    public static boolean isAutoApiVersionFallbackEnabled() {
        return autoApiVersionFallback;
    }

    /**
     * Indicates whether or not the device is rooted or not.
     * <p>
     * For security reasons, this will return true if the device is found to be rooted.
     *
     * @return true if the device is rooted; false otherwise.
     */
    public static synchronized boolean isDeviceRooted() {

        // The result is computed once per process and cached, and this class never clears the
        // cache. The method is synchronized, so concurrent first calls run the checks only once.
        if (rootedCache != null) {
            return rootedCache.booleanValue();
        }

        // Every check runs even after one has matched, so each one logs its own warning. A check
        // can only set the cache to true.
        if (isTestKeysBuild()) {
            Log.w("IGMobileSDK", "device is not secure: build tags contain test-keys");
            rootedCache = true;
        }

        // check for su binary
        if (hasSuBinary()) {
            Log.w("IGMobileSDK", "device is not secure: super-user file is accessible");
            rootedCache = true;
        }

        // check for which su (accessibility)
        if (hasSuWhichBinary()) {
            Log.w("IGMobileSDK", "device is not secure: device can run commands using escalated priviledges");
            rootedCache = true;
        }

        // check if device is using custom kernel (security risk)
        if (hasCustomKernel()) {
            Log.w("IGMobileSDK", "device is not secure: device running unsupported kernel");
            rootedCache = true;
        }

        // check if device is using custom build (security risk)
        if (hasCustomBuild()) {
            Log.w("IGMobileSDK", "device is not secure: device running unsupported build");
            rootedCache = true;
        }

        // The cache is still null here only when no check matched.
        if (rootedCache == null) {
            rootedCache = false;
        }

        Log.d("IGMobileSDK", "is device rooted? " + rootedCache.booleanValue());

        return rootedCache.booleanValue();
    }

    /**
     * Logs the specified message at the DEBUG level.
     *
     * @param tag the tag (typically the calling Activity or Class).
     * @param msg the message to be logged.
     */
    public static void logDebug(String tag, String msg) {
        // Debug output goes straight to Log.d, not through SdkLogger like the other levels.
        if (logLevel < LOG_LEVEL_DEBUG) {
            return;
        }

        Log.d(tag, msg);
    }

    /**
     * Logs the specified message at the ERROR level.
     *
     * @param tag the tag (typically the calling Activity or Class).
     * @param msg the message to be logged.
     */
    public static void logError(String tag, String msg) {
        if (logLevel < LOG_LEVEL_ERROR) {
            return;
        }

        SdkLogger.error(tag, msg, null);
    }

    /**
     * Logs the specified message at the ERROR level.
     *
     * @param tag the tag (typically the calling Activity or Class).
     * @param msg the message to be logged.
     * @param tr  the {@link Throwable} that resulted in the error.
     */
    public static void logError(String tag, String msg, Throwable tr) {
        if (logLevel < LOG_LEVEL_ERROR) {
            return;
        }

        // A null message is turned into an empty string only in this overload.
        SdkLogger.error(tag, ((msg == null) ? "" : msg), tr);
    }

    /**
     * Logs the specified message at the INFO level.
     *
     * @param tag the tag (typically the calling Activity or Class).
     * @param msg the message to be logged.
     */
    public static void logInfo(String tag, String msg) {
        if (logLevel < LOG_LEVEL_INFO) {
            return;
        }

        SdkLogger.info(tag, msg);
    }

    /**
     * Logs long messages by breaking them into multiple short messages.
     *
     * @param tag     the tag (typically the calling Activity or Class).
     * @param message the message to be logged.
     */
    public static void logLongMessage(String tag, String message) {
        // Splits the message into 80-character pieces logged at debug level, so nothing is written
        // below DEBUG. For example, a 200-character message gives pieces of 80, 80 and 40. A null
        // message throws.
        int MAX_MSG_LEN = 80;

        int totalLen = message.length();
        int offset = 0;

        while (offset < totalLen) {
            String msg;
            if (totalLen - offset > MAX_MSG_LEN) {
                msg = message.substring(offset, offset + MAX_MSG_LEN);
            } else {
                msg = message.substring(offset);
            }

            logDebug("IGMobileSDK", msg);

            offset += MAX_MSG_LEN;
        }
    }

    /**
     * Logs the specified message at the WARN level.
     *
     * @param tag the tag (typically the calling Activity or Class).
     * @param msg the message to be logged.
     */
    public static void logWarning(String tag, String msg) {
        if (logLevel < LOG_LEVEL_WARNING) {
            return;
        }

        SdkLogger.warn(tag, msg, null);
    }

    /**
     * Logs the specified message at the WARN level.
     *
     * @param tag the tag (typically the calling Activity or Class).
     * @param msg the message to be logged.
     * @param tr  the {@link Throwable} that resulted in the error.
     */
    public static void logWarning(String tag, String msg, Throwable tr) {
        if (logLevel < LOG_LEVEL_WARNING) {
            return;
        }

        SdkLogger.warn(tag, msg, tr);
    }

    /**
     * Parses the launch link Intent to extract the required parameters.
     *
     * @param intent       the {@link Intent} that provides a URL to be parsed.
     * @return the launch link parsed parameters encapsulated in {@link LaunchUrlParams}.
     * @throws IdentityGuardMobileException if the launch link is missing or invalid.
     */
    public static LaunchUrlParams parseLaunchUrl(Intent intent) throws IdentityGuardMobileException {
        LaunchUrlParams launchUrlParams;

        // The intent itself must not be null.
        Uri launchData = intent.getData();

        if (launchData == null) {
            throw new InvalidLaunchLinkException("The Intent does not contain the URL for the launch link." );
        }

        String scheme = launchData.getScheme();
        String action = launchData.getQueryParameter("action");

        if (scheme == null || action == null) {
            throw new InvalidLaunchLinkException("The launch link provided is missing the scheme and/or the action." );
        }

        // Actions are compared case-insensitively. Any other action still succeeds and returns a
        // plain LaunchUrlParams that holds only the action and the scheme.
        if (action.equalsIgnoreCase("activate")) {
            String regPassword = launchData.getQueryParameter("regpwd");
            String regUrl = launchData.getQueryParameter("regurl");
            String serialNumber = launchData.getQueryParameter("serialnum");

            if (regPassword == null || regPassword.trim().isEmpty() ||
                    regUrl == null || regUrl.trim().isEmpty() ||
                    serialNumber == null || serialNumber.trim().isEmpty()) {
                throw new InvalidLaunchLinkException("The launch link provided is missing at least one: registration " +
                        "password, registration URL, or serial number");
            }

            // The length counts untrimmed characters. A password that is too short throws the
            // general IdentityGuardMobileException, not InvalidLaunchLinkException.
            if (regPassword.length() < 8) {
                throw new IdentityGuardMobileException("Invalid registration password provided in the activation " +
                        "link: too short.");
            }

            // Strip dashes from the serial number
            if(serialNumber.contains("-")){
                // For example, "1234-5678-9012" becomes "123456789012".
                serialNumber = serialNumber.replace("-", "");
            }

            launchUrlParams = new ActivationLaunchUrlParams();
            ((ActivationLaunchUrlParams)launchUrlParams).setRegistrationPassword(regPassword);
            ((ActivationLaunchUrlParams)launchUrlParams).setRegistrationUrl(regUrl);
            ((ActivationLaunchUrlParams)launchUrlParams).setSerialNumber(serialNumber);
        } else if (action.equalsIgnoreCase("trans")) {
            String encryptedData = launchData.getQueryParameter("enc");
            String mac = launchData.getQueryParameter("mac");
            String serialNumber = launchData.getQueryParameter("sn");
            String version = launchData.getQueryParameter("v");

            if (encryptedData == null || encryptedData.trim().isEmpty() ||
                    mac == null || mac.trim().isEmpty() ||
                    serialNumber == null || serialNumber.trim().isEmpty() ||
                    version == null || version.trim().isEmpty()) {
                throw new InvalidLaunchLinkException("The launch link provided is missing at least one of: encrypted " +
                        "message, MAC, serial number, or version");
            }

            // Strip dashes from the serial number
            if (serialNumber.contains("-")) {
                serialNumber = serialNumber.replace("-", "");
            }

            launchUrlParams = new OfflineTransactionUrlParams();
            ((OfflineTransactionUrlParams)launchUrlParams).setEncryptedMessage(encryptedData);
            ((OfflineTransactionUrlParams)launchUrlParams).setMac(mac);
            ((OfflineTransactionUrlParams)launchUrlParams).setSerialNumber(serialNumber);
            ((OfflineTransactionUrlParams)launchUrlParams).setVersion(version);
        } else if (action.equalsIgnoreCase("secactivate")) {
            String encryptedData = launchData.getQueryParameter("enc");
            String mac = launchData.getQueryParameter("mac");
            String version = launchData.getQueryParameter("v");

            if (encryptedData == null || encryptedData.trim().isEmpty() ||
                    mac == null || mac.trim().isEmpty() ||
                    version == null || version.isEmpty()) {
                throw new InvalidLaunchLinkException ("The launch link provided is missing at least one of: " +
                        "encrypted message, MAC, or version");
            }

            launchUrlParams = new SecureOfflineActivationUrlParams();
            ((SecureOfflineActivationUrlParams)launchUrlParams).setEncryptedMessage(encryptedData);
            ((SecureOfflineActivationUrlParams)launchUrlParams).setMac(mac);
            ((SecureOfflineActivationUrlParams)launchUrlParams).setVersion(version);
        } else {
            launchUrlParams = new LaunchUrlParams();
        }

        launchUrlParams.setAction(action);
        launchUrlParams.setScheme(scheme);

        return launchUrlParams;
    }

    /**
     * Parses the transaction notification Intent to extract the required parameters.
     *
     * @param intent       the {@link Intent} that provides the transaction notification Bundle to be parsed.
     * @return the transaction notification parsed parameters encapsulated in {@link TransactionNotificationParams}.
     * @throws IdentityGuardMobileException if the notification payload is invalid.
     */
    public static TransactionNotificationParams parseTransactionNotification(Intent intent) throws IdentityGuardMobileException {
        // The intent must carry extras; without them containsKey below throws NullPointerException.
        // Both ids must be present and not blank.
        Bundle notificationData = intent.getExtras();
        TransactionNotificationParams notificationParams;

        if (!notificationData.containsKey("instanceid") ||
                !notificationData.containsKey("txnid")) {
            throw new IdentityGuardMobileException("Invalid notification payload provided.");
        }

        String transactionId = notificationData.getString("txnid");
        String identityId = notificationData.getString("instanceid");

        if (transactionId == null || transactionId.trim().equals("") ||
                identityId == null || identityId.trim().equals("")) {
            throw new IdentityGuardMobileException("Invalid notification payload provided.");
        }

        notificationParams = new TransactionNotificationParams();
        notificationParams.setIdentityId(identityId);
        notificationParams.setTransactionId(transactionId);

        return notificationParams;
    }

    /**
     * This method re-encrypts the passed data using the new encryption keys. This should be used on
     * data encrypted with the legacy scheme <i>only</i>.
     *
     * @param encryptedData Data that is currently encrypted by using custom encryption keys.
     * @param applicationContext Application Context.
     * @return <i>encryptedData</i> encypted using new encryption keys.
     */
    public static byte[] reEncryptDataUsingNewKeys(Context applicationContext, byte[] encryptedData){
        // The new encryption scheme is only available from Android M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the AndroidKeyStore AES/GCM key used by encryptGcm cannot be created,
            // so this rejects the call before touching the data. Null or empty input makes
            // decryptLegacy return null, and encryptGcm then throws.
            throw new RuntimeException("Cannot use reEncryption for devices running on OS lower than Android M(" +
                    "23)");
        }

        // Decrypt the data using older method;
        byte[] decryptedData = decryptLegacy(applicationContext, encryptedData);

        //Encrypt the data.
        return encryptGcm(applicationContext, decryptedData);
    }

    /**
     * The scheme is chosen by API level alone. From 23 on, only GCM-format data can be read, so
     * data written by the legacy scheme must first go through reEncryptDataUsingNewKeys.
     */
    public  static byte[] decryptData(Context applicationContext, byte[] data)throws EncryptionRequiredException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return decryptGcm(applicationContext, data);
        } else {
            return decryptLegacy(applicationContext, data);
        }
    }

    /**
     * Uses the same API-level split as decryptData. Output of one scheme cannot be read by the
     * other.
     */
    public static byte[] encryptData(Context applicationContext, byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return encryptGcm(applicationContext, data);
        } else {
            return encryptLegacy(applicationContext, data);
        }
    }

    /**
     * Names are matched case-insensitively. Below API 16 only SSLv3 and TLSv1 are accepted. One
     * unknown name rejects the whole array and keeps the previous setting. An empty array passes
     * and then replaces the defaults. A null array throws NullPointerException.
     */
    public static void setAllowedSslProtocols(String[] protocols) throws IllegalArgumentException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            for (int i = 0; i < protocols.length; i++) {
                if (!protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_SSLV3) &&
                        !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv1)) {
                    throw new IllegalArgumentException("Unsupported SSL/TLS protocol.");
                }
            }
        } else {
            for (int i = 0; i < protocols.length; i++) {
                if (!protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_SSLV3) &&
                        !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv1) &&
                        !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv11) &&
                        !protocols[i].equalsIgnoreCase(HTTPS_PROTOCOL_TLSv12)) {
                    throw new IllegalArgumentException("Unsupported SSL/TLS protocol.");
                }
            }
        }

        allowedSslProtocols = protocols;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void setApplicationScheme(String scheme) {
        applicationScheme = scheme;
    }

    public static void setApplicationVersion(String version) {
        applicationVersion = version;
    }

    /**
     * Sets a flag for automatic API version fallback.
     *
     * @param flag the new value of the flag for automatic API version fallback.
     */
    public static void setAutoApiVersionFallback(boolean flag) {
        autoApiVersionFallback = flag;
    }

    /**
     * Sets the communication callback {@link CommCallback}.
     *
     * @param callback the new value of the {@link CommCallback}.
     */
    public static void setCommCallback(CommCallback callback) {
        commCallback = callback;
    }

    /**
     * Sets the SDK logging level.
     * The values defined are:
     * <p><pre>LOG_LEVEL_OFF
     * LOG_LEVEL_ERROR
     * LOG_LEVEL_WARNING
     * LOG_LEVEL_INFO
     * LOG_LEVEL_DEBUG</pre>
     *
     * @param level the new log level.
     */
    public static void setLogLevel(int level) {
        // The value is not range-checked. Any value of 4 or more enables every level, and 0 or
        // less disables all of them.
        logLevel = level;
    }

    /**
     * Sets the logger configured flag value to {@code true} when the logger is initialized.
     */
    public static void setLoggerConfigured() { loggerConfigured = true; }

    /**
     * Indicates whether the logger has been configured.
     *
     * @return  {@code true} if the logger has been configured; {@code false} otherwise.
     */
    public static boolean hasLoggerBeenConfigured() {
        return loggerConfigured;
    }
}
