package com.solrator.identityGuard.mobile.sdk;

/**
 * Offline Transaction parameters. When transactions are initiated with IdentityGuard, the qrcode function
 * generates QR codes, which contain the transaction encoded message required to be parsed by {@link SecureOfflineTransactionUrlParams}
 * in order to retrieve details of offline transaction messages (such as version, mac key and serial number).
 */
public class OfflineTransactionUrlParams extends LaunchUrlParams
{
    /**
     * All fields start as null and stay null until the SDK sets them. Every getter can return
     * null.
     */
    private String serialNumber;
    private String encryptedMessage;
    private String mac;
    private String version;

    /**
     * These setters are package-private. Values come from within the SDK, and callers only read
     * them through the getters.
     */
    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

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
     * A transaction encrypted message required for parsing / decrypting  {@link SecureOfflineTransactionUrlParams#decryptUsingPassword(String)} by the mobile app.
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
     * A serial number required if the transaction contains a serial number, meaning it must contain a MAC and version.
     *
     * @return the serial number.
     */
    public String getSerialNumber() {
        return this.serialNumber;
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
