/*
 * Lets the host app carry out GET and POST calls for the SDK, each taking a CommRequest and
 * returning a CommResult; ConfigFile uses get to download logo images.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

public interface CommCallback {
    CommResult get(CommRequest request) throws IdentityGuardMobileException;
    CommResult post(CommRequest request) throws IdentityGuardMobileException;
}
