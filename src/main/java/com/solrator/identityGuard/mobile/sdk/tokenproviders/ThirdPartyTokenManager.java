package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * This interface provides the methods that must be
 * implemented by all
 * classes that support third-party token providers. It gives access to the
 * {@link OTPProvider}, {@link TokenStorageProvider}, {@link TokenLicenseProvider} and
 * {@link TokenExchangeProvider} implementations, and accepts a
 * {@link ThirdPartyTokenPreLicensingListener}.
 */
public interface ThirdPartyTokenManager {

    /**
     * This method is used to set the context on the interface. The factory calls it after instantiating
     * the token manager.
     *
     * @param context  the new context.
     */
    void setContext(Context context);

    /**
     * Indicates whether instances of this token manager may be cached by the SDK.
     *
     * @return <i>true</i> if instances of this token manager may be cached by the SDK, <i>false</i> otherwise.
     */
    boolean isInstanceCachingAllowed();

    /**
     * This method is used to set an optional application pre-licensing listener.
     *
     * @param listener the pre-licensing listener, may be <i>null</i>
     */
    void setPreLicensingListener(ThirdPartyTokenPreLicensingListener listener);

    /**
     * This method is used to indicate whether the token manager is enabled as a provider.
     *
     * @return <i>true</i> if enabled as a provider, <i>false</i> otherwise
     */
    boolean isAvailable();

    /**
     * If not <i>null</i>, then this method should return a third-party implementation of
     * {@link TokenStorageProvider}.
     *
     * @return a third-party implementation of {@link TokenStorageProvider}.
     * @throws IdentityGuardMobileException
     */
    TokenStorageProvider getStorageProvider() throws IdentityGuardMobileException;

    /**
     * If not <i>null</i>, then this method should return a third-party implementation of {@link OTPProvider}
     *
     * @return a third-party implementation of {@link OTPProvider}
     * @throws IdentityGuardMobileException
     */
    OTPProvider getOTPProvider() throws IdentityGuardMobileException;

    /**
     * If not <i>null</i>, then this method should return a third-party implementation of
     * {@link TokenLicenseProvider}.
     *
     * @return a third-party implementation of {@link TokenLicenseProvider}.
     * @throws IdentityGuardMobileException
     */
    TokenLicenseProvider getLicenseProvider() throws IdentityGuardMobileException;

    /**
     * If not <i>null</i>, then this method should return a third-party implementation of
     * {@link TokenExchangeProvider}.
     *
     * @return a third-party implementation of {@link TokenExchangeProvider}.
     * @throws IdentityGuardMobileException
     */
    TokenExchangeProvider getExchangeProvider() throws IdentityGuardMobileException;

    /**
     * Presence checks that pair with the four provider getters above.
     */
    boolean hasStorageProvider();

    boolean hasOTPProvider();


    boolean hasLicenseProvider();

    boolean hasExchangeProvider();
}
