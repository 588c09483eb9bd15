/*
 * The three responses a transaction can receive, as named constants of a closed class. test
 * matches a name string case-insensitively, and valueOf returns the constant whose name matches
 * exactly.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * The supported transaction responses.
 *
 */
public class TransactionResponse implements Serializable
{
    public static final TransactionResponse CONFIRM = new TransactionResponse("CONFIRM");
    public static final TransactionResponse CANCEL = new TransactionResponse("CANCEL");
    public static final TransactionResponse CONCERN = new TransactionResponse("CONCERN");

    /**
     * valueOf searches in this array's order; Transaction.computeDigest tests for CONFIRM by name
     * to decide whether the details are included.
     */
    private static final TransactionResponse[] knownResponses = new TransactionResponse[] {
            TransactionResponse.CONFIRM, TransactionResponse.CANCEL, TransactionResponse.CONCERN
            /*
			 * Should any new value be added, or the order be changed, check
			 * Transaction.computeDigest() so the computing rule still holds.
			 */
    };

    private final String name;

    private TransactionResponse( String name )
    {   this.name = name; }

    public boolean test( String transactionResponse )
    {   return (transactionResponse != null) && transactionResponse.equalsIgnoreCase(name); }

    /**
     * Case-sensitive: "CONFIRM" returns CONFIRM, "confirm" throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    public static TransactionResponse valueOf(String name)
            throws IllegalArgumentException, NullPointerException
    {
        Objects.requireNonNull(name);

        for ( int ii = 0; ii < knownResponses.length; ii++ )
        {
            if ( knownResponses[ii].toString().equals(name) )
            {   return knownResponses[ii]; }
        }

        throw new IllegalArgumentException("No constant found for " + name);
    }

    @Override
    public String toString()
    {   return name; }
}
