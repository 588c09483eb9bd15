/*
 * Token kinds that exchange providers list as supported and use to key activation results.
 */
package com.solrator.identityGuard.mobile.sdk.tokenproviders;

public enum SoftTokenType
{
    OATH_TOTP,
    OATH_OCRA;
}
