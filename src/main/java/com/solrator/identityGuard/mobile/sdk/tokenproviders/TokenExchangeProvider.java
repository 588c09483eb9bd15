package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * This interface is used to perform handling of soft tokens that are activated through a third-party
 * token exchange provider.
 */
public interface TokenExchangeProvider
{
	/**
	 * Simple POJO that is used to hold metadata about a securely transferred token.
	 */
	public class SecuredTokenInfo
	{
        /**
         * Never null: the constructor replaces a null argument with an empty object.
         */
        public final JSONObject instructions;
        public final String tokenId;

        /**
		 * @param newTokenId
		 *            the token identifier
		 * @param newInstructions
		 *            JSON containing further instructions prepared by the implementing TokenExchangeProvider;
		 *            an empty object is used if <i>null</i>.
		 * @throws IllegalArgumentException if the token identifier is null or empty
		 */
        public SecuredTokenInfo(final String newTokenId, final JSONObject newInstructions)
        {
            super();

            // tokenId must be non-null and non-empty; otherwise construction fails with
            // IllegalArgumentException.
            if ( (newTokenId == null) || newTokenId.isEmpty() ) throw new IllegalArgumentException(
                    "TokenId cannot be null or empty" );
            this.tokenId = newTokenId;

            // Replacing null with an empty object lets callers read instructions without a null
            // check.
            this.instructions = (newInstructions == null) ? new JSONObject() : newInstructions;
        }
    }

    /**
     * This method is used to set the context on the interface.
     *
     * @param context  the new context
     */
    void setContext(Context context);

    /**
     * This method allows providers to indicate whether they are supported.
     *
     * @return <i>true</i> if the provider is supported, <i>false</i> otherwise
     */
    boolean isSupported();

    /**
     * Is used to register a {@link TokenStorageProvider} with the instance.
     *
     * @param storageProvider  the new storage provider
     */
    void setStorageProvider(TokenStorageProvider storageProvider);

    /**
     * This method should indicate whether a given set of soft tokens can be activated locally.
     *
     * @param instructions  instructions received from the server.
     * @return <i>true</i> if the token set can be activated locally, <i>false</i> otherwise
     * @throws IdentityGuardMobileException
     */
    boolean canActivateLocally(JSONObject instructions) throws IdentityGuardMobileException;

    /**
     * Implementations should indicate which soft tokens are supported.
     *
     * @return the supported {@link SoftTokenType} values.
     */
    SoftTokenType[] getSupportedSoftTokenTypes();

    /**
     * Allows a token exchange provider to fill in parameters used for token activation.
     *
     * @param params
     *            the table into which to place parameters
     * @param userId
     *            the user identifier
     * @param activationCode
     *            the activation code
     * @param networkUrl
     *            the server URL
     * @throws IdentityGuardMobileException
     */
    void fillParamsForTokenActivation(Hashtable params, String userId, String activationCode, String networkUrl)
            throws IdentityGuardMobileException;

    /**
     * Activates tokens locally using the instructions received from the server.
     *
     * @param instructions
     *            <code>instructions</code> received from the server in response to an
     *            activation request.
     * @param activationCode
     *            the activation code.
     * @return a map from soft token type to the secured token information.
     * @throws IdentityGuardMobileException
     */
    Map<SoftTokenType, SecuredTokenInfo> activateLocally(
            JSONObject instructions,
            String activationCode)
    throws IdentityGuardMobileException;
}
