/*
 * Builds new Identity objects in one of two ways, and checks serial numbers and activation codes.
 * The token-manager variant stores the manager's class name and token ids with no seed, then asks
 * the manager for one OTP to learn its length. The activation-code variant attaches the policy
 * payload, runs the activation, and keeps the resulting MAC as the seed and the display code as
 * the registration code. Both give the identity a random 8-byte Base64 id and apply the security
 * policy.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.ActivationCode;
import com.solrator.identityGuard.mobile.client.ActivationCodeUtils;
import com.solrator.identityGuard.mobile.client.ActivationResult;
import com.solrator.identityGuard.mobile.client.Base64Codec;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenExchangeProvider;

/**
 * Class that handles generating the identity seed from relative parameters.
 */
public class IdentityProvider {
    /**
     * Property key denoting if a PIN will be required to unlock the use of this
     * identity.
     */
    public static final String IS_PIN_REQUIRED = "pin_required";

    /**
     * Delegates grouping to ActivationCodeUtils; separator placement is decided there by
     * groupLength.
     */
    public static String formatCode(String code, int groupLength, char separator) {
        return ActivationCodeUtils.insertSeparators(code, groupLength, separator);
    }

    /**
     * Creates a new identity object whose tokens are held by a third party
     * token manager.
     */
    public static Identity generate(ThirdPartyTokenManager tokenManager, String deviceId, String serialNumber, TokenExchangeProvider.SecuredTokenInfo totpTokenInfo, TokenExchangeProvider.SecuredTokenInfo ocraTokenInfo, MobileSecurityPolicy policy) throws Exception {
        // Both token infos are checked before anything else, so a missing token leaves no partly
        // built identity.
        if (totpTokenInfo == null) {
            throw new IdentityGuardMobileException("The secured TOTP token cannot be null");
        }
        if (ocraTokenInfo == null) {
            throw new IdentityGuardMobileException("The secured OCRA token cannot be null");
        }

        ActivationCodeUtils.validateCode(serialNumber);
        Identity identity = new Identity();

        byte[] identityIdBytes = new byte[8];
        PlatformDelegate.getRandomGenerator().nextBytes(identityIdBytes);
        // Eight random bytes give a 64-bit identity id encoded as Base64.
        String identityId = Base64Codec.encode(identityIdBytes, false, 75);
        identity.setIdentityId(identityId);
        identity.setDeviceId(deviceId);
        identity.setSerialNumber(serialNumber);
        // The class name must be one that ThirdPartyTokenManagerFactory.getProvider can resolve
        // later, because Identity.getTokenManagerInstance looks the manager up by this name.
        identity.setTokenManagerClassName(tokenManager.getClass().getName());
        // seed is intentionally null
        identity.setSeed(null);
        identity.setRegisteredForTransactions(false);
        identity.setRegisteredForNotifications(false);
        identity.setMobilePolicy(policy);
        identity.setTotpTokenId(totpTokenInfo.tokenId);
        identity.setOcraTokenId(ocraTokenInfo.tokenId);
        // A PIN is required if either token's instructions set pin_required; a missing key counts
        // as false.
        identity.setPINRequired(totpTokenInfo.instructions.optBoolean(IS_PIN_REQUIRED, false)
                || ocraTokenInfo.instructions.optBoolean(IS_PIN_REQUIRED, false));
        identity.setRegistrationCode(null);
        // Called only after the manager class name and token ids are set, because the provider
        // generates the OTP from those values. This one OTP is used only to record its length.
        String otp = tokenManager.getOTPProvider().getOtp(identity);
        identity.setOTPLength(otp.length());
        return identity;
    }

    /**
     * Generates a new identity from an activation code.
     */
    public static Identity generate(String deviceId, String serialNumber, String activationCode, MobileSecurityPolicy policy) throws Exception {
        ActivationCodeUtils.validateCode(serialNumber);

        ActivationCode code = ActivationCodeUtils.parseActivationCode(activationCode);
        // Unlike the token-manager variant, policy is dereferenced here and must not be null.
        code.setPayload(policy.getSecurityPolicy());
        ActivationResult result = ActivationCodeUtils.createActivation(serialNumber, code, PlatformDelegate.getRandomGenerator());
        Identity identity = new Identity();

        byte[] identityIdBytes = new byte[8];
        PlatformDelegate.getRandomGenerator().nextBytes(identityIdBytes);
        String identityId = Base64Codec.encode(identityIdBytes, false, 75);

        identity.setIdentityId(identityId);
        identity.setDeviceId(deviceId);
        identity.setSerialNumber(serialNumber);
        // The activation MAC becomes the seed used for local OTP, OCRA and offline keys.
        identity.setSeed(result.getMac());
        identity.setPINRequired(code.isHasOption());
        identity.setOTPLength(code.getOtpLength());
        identity.setRegisteredForTransactions(false);
        identity.setRegisteredForNotifications(false);
        identity.setRegistrationCode(result.getDisplayCode());
        identity.setMobilePolicy(policy);

        return identity;
    }

    public static void validateActivationCode(String code) throws Exception {
        ActivationCodeUtils.parseActivationCode(code);
    }

    public static void validateSerialNumber(String code) throws Exception {
        ActivationCodeUtils.validateCode(code);
    }

    /**
     * Same as the static variant but with a default MobileSecurityPolicy.
     */
    public Identity generate(String deviceId, String serialNumber, String activationCode) throws Exception {
        return generate(deviceId, serialNumber, activationCode, new MobileSecurityPolicy());
    }
}
