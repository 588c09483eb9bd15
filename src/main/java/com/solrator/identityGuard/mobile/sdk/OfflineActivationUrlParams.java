package com.solrator.identityGuard.mobile.sdk;

/**
 * Offline activation parameters. When transactions are initiated with IdentityGuard, the sms function
 * generates an activation code and/or serial number associated with the identity. The software token on the mobile device
 * activates itself by launching a pairing dialog with IdentityGuard after the user enters the activation code you
 * provide. Instantiate this class to populate your QR Code or activation link, which contains the
 * activation code and/or serial number required for initiating communication with IdentityGuard.
 */
public class OfflineActivationUrlParams extends LaunchUrlParams
{
    private String serialNumber;
    private String activationCode;
    private String registrationUrl;
    /**
     * Starts with a default policy, so the getter returns null only if null is set explicitly.
     */
    private MobileSecurityPolicy mobileSecurityPolicy = new MobileSecurityPolicy();

    /**
     * These setters are package-private, and the values are filled within the SDK. For example,
     * decryptUsingPassword removes dashes from the activation code and serial number before
     * setting them.
     */
    void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * An activation code required for activating the software token managed by the mobile app.
     *
     * @return the activation code string.
     */
    public String getActivationCode() {
        return this.activationCode;
    }

    /**
     * The security policy to be used to secure data stored in the mobile device.
     * 
     * @return the mobile security policy.
     */
    public MobileSecurityPolicy getMobileSecurityPolicy() {
        return mobileSecurityPolicy;
    }

    /**
     * The registration url.
     * 
     * @return the registration url.
     */
    public String getRegistrationUrl() {
        return this.registrationUrl;
    }

    /**
     * A serial number required for activating the software token managed by the mobile app.
     *
     * @return the serial number.
     */
    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Sets the mobile security policy.
     * 
     * @param mobileSecurityPolicy the mobile security policy to be used to secure data stored in the mobile device
     */
    public void setMobileSecurityPolicy(MobileSecurityPolicy mobileSecurityPolicy) {
        // There is no null check. Passing null replaces the default, and getMobileSecurityPolicy
        // then returns null.
        this.mobileSecurityPolicy = mobileSecurityPolicy;
    }
}
