package com.solrator.identityGuard.mobile.sdk;

/**
 * The transaction parameters defined as part of a transaction QR code or an activation link that initializes the transaction signing procedure.
 *
 */
public class TransactionNotificationParams extends NotificationParams {
    /**
     * Both values stay null until the SDK sets them through the package-private setters below.
     */
    private String identityId;
    private String transactionId;

    void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * The identity ID.
     *
     * @return the identity ID assigned to the user.
     */
    public String getIdentityId() {
        return this.identityId;
    }

    /**
     * The transaction ID logged from the transaction initiation, whether online or offline.
     *
     * @return the transaction ID.
     */
    public String getTransactionId() {
        return this.transactionId;
    }
}
