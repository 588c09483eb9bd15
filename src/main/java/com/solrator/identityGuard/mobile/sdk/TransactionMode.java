/*
 * A fixed set of named transaction modes, built as a closed class with a private constructor. test
 * compares a mode name string case-insensitively, and valueOf maps an exact name back to its
 * constant.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * The supported transaction modes.
 *
 */
public class TransactionMode implements Serializable
{
    public static final TransactionMode ONLINE = new TransactionMode("ONLINE");
    public static final TransactionMode OFFLINE = new TransactionMode("OFFLINE");
    public static final TransactionMode CLASSIC = new TransactionMode("CLASSIC");

    public static final TransactionMode UNKNOWN = new TransactionMode("UNKNOWN");

    /**
     * UNKNOWN is left out, so valueOf("UNKNOWN") throws even though the constant exists.
     */
    private static final TransactionMode[] knownModes = new TransactionMode[] { TransactionMode.ONLINE, TransactionMode.OFFLINE, TransactionMode.CLASSIC
            /*
			 * TransactionMode.UNKNOWN is not included here.
			 */
    };

    private final String name;

    private TransactionMode( String name )
    {   this.name = name; }

    public boolean test( String transactionMode )
    {   return (transactionMode != null) && transactionMode.equalsIgnoreCase(name); }

    /**
     * Matching here is case-sensitive, unlike test: "ONLINE" returns the constant, "online" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static TransactionMode valueOf(String name)
            throws IllegalArgumentException
    {
        Objects.requireNonNull(name);

        for ( int ii = 0; ii < knownModes.length; ii++ )
        {
            if ( knownModes[ii].toString().equals(name) )
            {   return knownModes[ii]; }
        }

        throw new IllegalArgumentException("No constant found for " + name);
    }

    @Override
    public String toString()
    {   return name; }
}
