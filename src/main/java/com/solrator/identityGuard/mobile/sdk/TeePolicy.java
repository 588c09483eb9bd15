/*
 * Trusted-execution levels ordered NOT_ALLOWED, ALLOWED, REQUIRED, SECURE_TRANSFER, with checks
 * for a minimum level or an exact one.
 */
package com.solrator.identityGuard.mobile.sdk;

public enum TeePolicy {
    NOT_ALLOWED,
    ALLOWED,
    REQUIRED,
    SECURE_TRANSFER;

    /**
     * The static forms accept null and return false for it, e.g. isAtLeastAllowed(null) is false.
     */
    public static boolean isAtLeastAllowed(TeePolicy policy){
        return policy == TeePolicy.ALLOWED || policy == TeePolicy.REQUIRED || policy == SECURE_TRANSFER;
    }

    public static boolean isAtLeastRequired(TeePolicy policy){
        return policy == TeePolicy.REQUIRED || policy == SECURE_TRANSFER;
    }

    public boolean isAtLeastAllowed(){
        return this == TeePolicy.ALLOWED || this == TeePolicy.REQUIRED || this == SECURE_TRANSFER;
    }

    public boolean isAtLeastRequired(){
        return this == TeePolicy.REQUIRED || this == SECURE_TRANSFER;
    }

    /**
     * True for REQUIRED alone; SECURE_TRANSFER passes isAtLeastRequired but not this check.
     */
    public boolean isOnlyStorageRequired(){
        return this == TeePolicy.REQUIRED;
    }

    public boolean isSecureTransferRequired(){ return this == TeePolicy.SECURE_TRANSFER; }

}
