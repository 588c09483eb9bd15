package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.DialogInterface;

import com.solrator.identityGuard.mobile.sdk.TeePolicy;

/**
 * This interface allows applications to implement custom pre-licensing handling, e.g. notifying the user
 * before licensing is performed.
 */
public interface ThirdPartyTokenPreLicensingListener
{

    /**
     * This method is called to show a pre-licensing message to the user. The implementation must call
     * {@link DialogInterface.OnClickListener#onClick(DialogInterface, int)} when the user chooses to continue.
     *
     * @param policy  the policy
     * @param listener  a click listener to call when the user chooses to continue.
     */
    void showPreLicensingMessage(TeePolicy policy, DialogInterface.OnClickListener listener);
}
