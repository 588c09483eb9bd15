package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.CommCallback;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * This interface defines the methods that implementations must provide in order to be responsible for managing
 * licensing that is required in order to use one or more tokens or token providers.
 */
public interface TokenLicenseProvider
{
    /** The license fetch attempt has not been made. */
    int LICENSE_NOT_TRIED = 0x80000000;

    /** The license is ok and the provider can be used. */
    int LICENSE_OK = 0x80000001;

    /** The license fetch attempt has been rejected by the provider. */
    int LICENSE_PROVIDER_REJECTED = 0x80000002;

    /** The license fetch attempt has failed for some other reason. */
    int LICENSE_PROVIDER_FAILURE = 0x80000004;

    /** The license fetch attempt has been rejected as the end user did not accept the license. */
    int LICENSE_END_USER_REJECTED = 0x80000003;

    /**
     * This method is used to set the context on the interface.
     *
     * @param context  the new context
     */
    void setContext(Context context);

    /**
     * Sets a listener to be notified prior to licensing.
     *
     * @param listener  the new pre licensing listener
     */
    void setPreLicensingListener(ThirdPartyTokenPreLicensingListener listener);

    /**
     * This method allows providers to indicate that the user has licensed this provider.
     *
     * @return <i>true</i> if the provider is licensed for use, <i>false</i> otherwise
     */
    boolean isLicensedForUse();

    /**
     * Provides the textual reason for why a license fetch attempt has been rejected.
     *
     * @return the license failure reason
     */
    String getLicenseFailureReason();

    /**
     * Provides a reason code result for why a license fetch attempt has been rejected.
     *
     * @return the license failure code
     */
    int getLicenseFailureCode();

    /**
     * Provides the license failure value.
     *
     * @return the license failure
     */
    int getLicenseFailure();

    /**
     * Fetches a license if one is required.
     *
     * @param callback  the communication callback.
     * @param networkUrl  the server URL.
     * @param userId  the user identifier.
     * @param activationCode  the activation code.
     * @param sessionCookie  the session cookie.
     * @return the string message returned from this attempt, or null if no message was returned from the call.
     * @throws IdentityGuardMobileException
     */
    String fetchLicenseAsRequired(CommCallback callback, String networkUrl, String userId, String activationCode,
            String sessionCookie) throws IdentityGuardMobileException;

    /**
     * Activates the license according to the given policy.
     *
     * @param currentPolicy  the current security policy
     * @return false on failure
     * @throws IdentityGuardMobileException
     */
    boolean activate(MobileSecurityPolicy currentPolicy) throws IdentityGuardMobileException;

    /**
     * This class represents a result obtained from attempting a license fetch.
     */
    class LicenseAttemptResult
    {
        /**
         * Package-private fields, so only code in the tokenproviders package can read the result.
         */
        final String licenseData;
        final boolean licensed;

        /**
         * @param licenseData  the license data
         * @param licensed  the <i>licensed</i> value
         */
        public LicenseAttemptResult(final String licenseData, final boolean licensed)
        {
            // No validation: licenseData may be null, and licensed is stored as given.
            this.licenseData = licenseData;
            this.licensed = licensed;
        }
    }
}
