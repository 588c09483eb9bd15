package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * The caller supplies this transport. ConfigFile uses get to download logos.
 */
public interface CommCallback {
    public abstract CommResult get(CommRequest request) throws IdentityGuardMobileException;
    public abstract CommResult post(CommRequest request) throws IdentityGuardMobileException;
}
