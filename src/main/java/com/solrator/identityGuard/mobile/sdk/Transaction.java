/*
 * Holds a transaction's data as set by callers and derives a byte string from its identifying
 * fields. computeDigest joins the transaction id, the response name for online transactions, and
 * the detail name/value pairs when the mode or response calls for them into one colon-terminated
 * string. It returns those UTF-8 bytes directly, or their SHA-256 hash once they exceed
 * OCRA_MAX_DATA_SIZE. The name, summary and user setters trim their input, and one static digest
 * engine is shared by all transactions.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * A transaction object encapsulates transaction data and state.
 */
public class Transaction implements Serializable
{
    // Definitions
    private static final MessageDigest sha256Digest;
    /**
     * Messages longer than this many UTF-8 bytes are replaced by their 32-byte SHA-256 hash.
     */
    public static final int OCRA_MAX_DATA_SIZE = 128;
    static {
        try {
            // Created once and shared; MessageDigest is not thread-safe, which is why
            // computeDigest locks on it.
            sha256Digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // There should always be a SHA-256 implementation on a platform for which
            // this software is designed, so an exception indicates an error condition.
            throw new RuntimeException(e);
        }
    }

    // Data
    private String appName;
    private Date date;
    private TransactionDetail[] details;
    private String identityId;
    private int lifetime;
    private int priority;
    private boolean queueflag;
    private String summary;
    private String transactionId;
    private TransactionMode transactionMode;
    private TransactionResponse transactionResponse;
    private String userId;

    /**
     * Backslashes are escaped before colons, so the added escapes are not doubled; e.g. "a:b\c"
     * becomes "a\:b\\c:". The value must not be null.
     */
    private static void appendEscaped(String value, StringBuffer dest)
    {
        value = value.replace("\\", "\\\\");
        value = value.replace(":", "\\:");
        
        dest.append(value);
        dest.append(':');
    }

    byte[] computeDigest()
    {
        StringBuffer digestInput = new StringBuffer();
        appendEscaped(transactionId, digestInput);
        TransactionResponse response = this.getTransactionResponse();
        // transactionMode must be set; the checks below compare the mode and response names
        // case-insensitively.
        String transactionMode = this.getTransactionMode().toString();
        String transactionResponse = response == null ? null : response.toString();

        // Online transactions include the response name, which must then be non-null.
        if (TransactionMode.ONLINE.test(transactionMode)){
            appendEscaped(transactionResponse, digestInput);
        }

        // Details are included for CLASSIC and OFFLINE modes, or for any mode when the response is
        // CONFIRM. For example, id "t1", ONLINE, CONFIRM and one detail Amount=5 give
        // "t1:CONFIRM:Amount:5:", while ONLINE with CANCEL gives "t1:CANCEL:".
        if (details != null && (TransactionMode.CLASSIC.test(transactionMode) || TransactionMode.OFFLINE.test(transactionMode) || TransactionResponse.CONFIRM.test(transactionResponse))) {
            for (TransactionDetail detail : details) {
                appendEscaped(detail.getDetail(), digestInput);
                appendEscaped(detail.getValue(), digestInput);
            }
        }

        byte[] message = GeneralUtils.getUtf8Bytes(digestInput.toString());
        if (message.length > OCRA_MAX_DATA_SIZE) {
            // The lock is needed because every instance shares sha256Digest; digest() also resets
            // it for the next caller.
            synchronized (sha256Digest) {
                return sha256Digest.digest(message);
            }
        }
        return message;
    }

    public String getAppName()
    {
        return appName;
    }

    public Date getDate()
    {
        return date;
    }

    public TransactionDetail[] getDetails()
    {
        return details;
    }

    public String getIdentityId()
    {
        return identityId;
    }

    public int getLifetime()
    {
        return lifetime;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public TransactionMode getTransactionMode()
    {
        return transactionMode;
    }

    public TransactionResponse getTransactionResponse()
    {
        return transactionResponse;
    }

    public String getUserId()
    {
        return userId;
    }

    public boolean isQueueflag() {
        return queueflag;
    }

    /**
     * A null name is stored as null; otherwise surrounding whitespace is removed, as in setSummary
     * and setUserId.
     */
    public void setAppName(String appName )
    {
        if ( appName != null )
        {
            appName = appName.trim();
        }

        this.appName = appName;
    }

    public void setDate( Date date )
    {
        this.date = date ;
    }

    public void setDetails(TransactionDetail[] details)
    {
        this.details = details;
    }

    public void setIdentityId(String identityId)
    {
        this.identityId = identityId;
    }

    public void setLifetime(int lifetime)
    {
        this.lifetime = lifetime;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setQueueflag(boolean queueflag) {
        this.queueflag = queueflag;
    }

    public void setSummary( String summary )
    {
        if ( summary != null )
        {
            summary = summary.trim() ;
        }

        this.summary = summary ;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public void setTransactionMode (TransactionMode transactionMode )
    {
        this.transactionMode = transactionMode;
    }

    public void setTransactionResponse(TransactionResponse transactionResponse)
    {
        this.transactionResponse = transactionResponse;
    }

    public void setUserId( String userId )
    {
        if ( userId != null )
        {
            userId = userId.trim();
        }

        this.userId = userId ;
    }
}
