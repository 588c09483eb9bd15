package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Set;

/**
 * This interface should be implemented in token providers which wish to
 * handle storage of tokens.
 */
public interface TokenStorageProvider
{
    /**
     * The largest int, 2147483647, so no int-sized space count can exceed it.
     */
    int UNLIMITED = Integer.MAX_VALUE;

    /**
     * This method is used to set the context on the interface.
     *
     * @param context  the new context
     */
    void setContext(Context context);

    /**
     * This method is invoked in order to allow a token storage provider to delete tokens whose keys are not
     * in the given set of live keys.
     *
     * @param liveKeys  the live keys value
     */
    void deleteOrhpanedTokens(Set<String> liveKeys);

    /**
     * This method is invoked in order to store tokens for a given identity.
     *
     * @param identity  the identity
     * @param allTokens  all tokens, as an array
     * @throws IdentityGuardMobileException
     */
    void storeTokens(Identity identity, Object... allTokens) throws IdentityGuardMobileException;

    /**
     * This method is used to retrieve a given token.
     *
     * @param tokenId  the token identifier
     * @return the token
     * @throws IdentityGuardMobileException
     */
    Object getStoredToken(String tokenId) throws IdentityGuardMobileException;

    /**
     * This method is used to delete a given token.
     *
     * @param tokenId  the token identifier
     * @return <i>true</i> if the deletion operation succeeded, <i>false</i> otherwise
     * @throws IdentityGuardMobileException
     */
    boolean deleteToken(String tokenId) throws IdentityGuardMobileException;

    /**
     * This method is used to delete a given set of tokens.
     *
     * @param tokenIds  the token identifiers
     * @return <i>true</i> if a deletion operation succeeded, <i>false</i> otherwise
     * @throws IdentityGuardMobileException
     */
    boolean deleteTokens(String... tokenIds) throws IdentityGuardMobileException;

    /**
     * This method returns the space available for token storage.
     *
     * @return the available space
     * @throws IdentityGuardMobileException
     */
    int getAvailableSpace() throws IdentityGuardMobileException;
}
