package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Secure offline activation parameters. When transactions are initiated with IdentityGuard, the sms function
 * generates an activation code and/or serial number associated with the identity. The software token on the mobile device
 * activates itself by launching a pairing dialog with IdentityGuard after the user enters the activation code you
 * provide. Instantiate this class to parse your QR or activation link, which your organization
 * provides to your end users, and obtain the activation URL parameters, which contain the
 * activation code and/or serial number required for initiating communication with IdentityGuard.
 *
 * @see LaunchUrl
 */
public class SecureOfflineActivationUrlParams extends LaunchUrlParams
{
    private String encryptedMessage;
    private String mac;
    private String version;

    void setEncryptedMessage(String encryptedMessage) {
        this.encryptedMessage = encryptedMessage;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    void setVersion(String version) {
        this.version = version;
    }

    /**
     * Decrypt the encrypted message using a password, which provides the URL parameters containing the serial number, activation code,
     * and security policy if defined.
     * @param password
     * @return the decrypted message contains the {@link OfflineActivationUrlParams} with the activation information
     * @throws IdentityGuardMobileException
     */
    public OfflineActivationUrlParams decryptUsingPassword(String password) throws IdentityGuardMobileException {

        // The same derived key is used both for the MAC check and for decryption.
        byte[] key;
        try {
            // A null password throws NullPointerException here, before any other check.
            key = Utils.deriveKey(password.getBytes("UTF-8"), getEncryptedMessage());
        } catch (UnsupportedEncodingException e) {
            throw new IdentityGuardMobileException("Unsupported encoding for encoded data.\n" + e.getMessage());
        }

        if (key == null) {
            throw new IdentityGuardMobileException("Failed to derive transaction encryption and MACing keys");
        }

        // first verify mac
        if (!Utils.verifyMac(key, Utils.buildActivationQuery(this), getMac())) {
            // The MAC over the activation query is verified before decrypting. Altered input
            // therefore fails as MacMismatchException, not as a decrypt or JSON error.
            throw new MacMismatchException();
        }

        // now decrypt the message
        byte[] decryptedMessage = Utils.decryptMessage(key, getEncryptedMessage());
        // A null result from decryption is reported to the caller as a wrong password.
        if (decryptedMessage == null) {
            throw new IdentityGuardMobileException("The provided password is incorrect.");
        }

        // construct and fill the parameters
        try {

            String activationMessage = new String(decryptedMessage, "UTF-8");
            JSONObject parsedMessage = new JSONObject(activationMessage);

            // "ac" and "sn" are required. "regurl" is optional, and optString yields an empty
            // string when it is absent.
            if (!parsedMessage.has("ac") || !parsedMessage.has("sn")) {
                throw new IdentityGuardMobileException("Invalid offline activation link or QR code.");
            }
            String activationCode = parsedMessage.getString("ac");
            String registrationUrl = parsedMessage.optString("regurl");
            String serialNumber = parsedMessage.getString("sn");

            // Dashes are removed, so "1234-5678" becomes "12345678". The serial number below is
            // handled the same way.
            if (activationCode.contains("-")) {
                activationCode = activationCode.replaceAll("-", "");
            }

            if (serialNumber.contains("-")) {
                serialNumber = serialNumber.replaceAll("-", "");
            }

            // build the launch url params object
            OfflineActivationUrlParams launchUrlParams = new OfflineActivationUrlParams();
            // Action and scheme are copied from this object, not from the decrypted message.
            launchUrlParams.setAction(getAction());
            launchUrlParams.setActivationCode(activationCode);
            launchUrlParams.setRegistrationUrl(registrationUrl);
            launchUrlParams.setScheme(getScheme());
            launchUrlParams.setSerialNumber(serialNumber);

            // create the mobile security policy
            try {
                // Reads the "policy" member of the same decrypted JSON. The constructor catches
                // its own parse errors and keeps defaults, and the catch here also falls back to
                // defaults.
                MobileSecurityPolicy mobileSecurityPolicy = new MobileSecurityPolicy(activationMessage);
                launchUrlParams.setMobileSecurityPolicy(mobileSecurityPolicy);
            } catch (Exception e) {
                PlatformDelegate.logInfo(
                    getClass().getName(),
                    "Could not parse JSON string to obtain mobile security policy information "
                        + "for serial number " + serialNumber + ". " + e.getMessage());
                launchUrlParams.setMobileSecurityPolicy(new MobileSecurityPolicy());
            }

            return launchUrlParams;

        } catch (JSONException e) {
            // Raised when getString finds a key whose value cannot be read as a string.
            throw new IdentityGuardMobileException("Malformed JSON in transaction message.\n" + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            // java should always support the UTF-8 encoding so this should not happen
            throw new IdentityGuardMobileException("Unsupported encoding for encoded data.\n" + e.getMessage());
        }
    }

    /**
     * The encrypted transaction content.
     *
     * @return the encrypted message string.
     */
    public String getEncryptedMessage() {
        return this.encryptedMessage;
    }

    /**
     * Message Authentication Code (MAC) required to protect the integrity of string data from being tampered with.
     *
     * @return the MAC string.
     */
    public String getMac() {
        return this.mac;
    }

    /**
     * The value of the key derivation function.
     *
     * @return the key derivation function string.
     */
    public String getVersion() {
        return this.version;
    }
}
