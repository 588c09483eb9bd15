package com.solrator.identityGuard.mobile.sdk;

/**
 * The marker class for all NotificationParams-derived classes that encapsulate input data required to be posted as notification query parameters.
 *
 */
public class NotificationParams
{
}
