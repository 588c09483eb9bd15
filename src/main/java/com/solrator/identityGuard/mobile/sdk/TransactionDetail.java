package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;

/**
 * Not documented-- used internally by the SDK and not by you.
 */
public class TransactionDetail implements Serializable
{
    /**
     * Both fields are appended by Transaction.computeDigest. A null in either one throws when
     * details are digested.
     */
    private String detail;
    private String value;

    public String getDetail() {
        return detail;
    }

    public String getValue() {
        return value;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
