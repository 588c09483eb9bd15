/*
 * Sends SDK log messages to a log4j logger named "IGMobileSDK" once PlatformDelegate reports that
 * logging has been configured, and to Android's Log class otherwise. Each public method first
 * writes a cleaned-up tag and message into shared static fields and then reads them back. The
 * methods are synchronized so that one call's tag and message can't be replaced by another's
 * partway through.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.util.Log;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class SdkLogger
{
    /**
     * Holds only the values for the call in progress: setTagAndMessage writes them and the same
     * synchronized call reads them.
     */
    private static String tag;
    private static String message;
    private static final Logger logger = Logger.getLogger("IGMobileSDK");

    public static synchronized void info(String tag, String message)
    {
        setTagAndMessage(tag, message);

        if (PlatformDelegate.hasLoggerBeenConfigured())
        {
            logger.info(SdkLogger.tag + ":  " + message);
        }
        else
        {
            Log.i(SdkLogger.tag, message);
        }
    }

    /**
     * With a null Throwable only the message is logged; otherwise the Throwable is passed along so
     * its stack trace is recorded.
     */
    public static synchronized void error(String tag, String message, Throwable error)
    {
        setTagAndMessage(tag, message);

        if (PlatformDelegate.hasLoggerBeenConfigured())
        {
            if(error == null)
            {
                logger.error(SdkLogger.tag + ":  " + SdkLogger.message);
            }
            else
            {
                logger.error(SdkLogger.tag + ":  " + SdkLogger.message, error);
            }
        }
        else
        {
            if(error == null)
            {
                Log.e(SdkLogger.tag, SdkLogger.message);
            }
            else
            {
                Log.e(SdkLogger.tag, SdkLogger.message, error);
            }
        }
    }

    /**
     * A null tag becomes "IGMobileSDK", and a tag longer than 23 characters keeps only its first
     * 22, so a 30-character tag is logged as 22 characters. A null message becomes an empty
     * string.
     */
    private static void setTagAndMessage(String tag, String message)
    {
        if(tag == null)
        {
            tag = "IGMobileSDK";
        }
        else
        {
            if(tag.length() > 23)
            {
                /* Log tag can only be 23 characters long */
                tag = tag.substring(0, 22);
            }
        }

        SdkLogger.tag = tag;
        SdkLogger.message = (message == null) ? "" : message;
    }

    public static synchronized void warn(String tag, String message, Throwable error)
    {
        setTagAndMessage(tag, message);

        if (PlatformDelegate.hasLoggerBeenConfigured())
        {
            if(error == null)
            {
                logger.warn(SdkLogger.tag + ":  " + SdkLogger.message);
            }
            else
            {
                logger.warn(SdkLogger.tag + ":  " + SdkLogger.message, error);
            }
        }
        else
        {
            if(error == null)
            {
                Log.w(SdkLogger.tag, SdkLogger.message);
            }
            else
            {
                Log.w(SdkLogger.tag, SdkLogger.message, error);
            }
        }
    }
}
