package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Map;
import java.util.TreeMap;

/**
 * This is a factory class that instantiates {@link ThirdPartyTokenManager} objects by class name and
 * caches the instances that allow caching.<br/>
 * <br/>
 * The factory uses Java reflection, so each {@link ThirdPartyTokenManager} class must have a
 * no-arguments constructor that can be called reflectively.
 */
public class ThirdPartyTokenManagerFactory
{
    public static final String CLASS_NAME = ThirdPartyTokenManagerFactory.class.getName();

    private static Context context;
    private static ThirdPartyTokenPreLicensingListener preLicensingListener;
    /**
     * TreeMap does not accept a null key with natural ordering, so getProvider checks the class
     * name for null before looking it up. The map is static, so cached managers are shared by all
     * callers.
     */
    private static final Map<String, ThirdPartyTokenManager> managerCache =
        new TreeMap<String, ThirdPartyTokenManager>();

    private ThirdPartyTokenManagerFactory()
    {
        super();
    }

    /**
     * After clearing, the next getProvider call creates a new instance for each class name.
     */
    public static void clearCache()
    {
        managerCache.clear();
    }

    public static ThirdPartyTokenManager getProvider(final String className)
    throws IdentityGuardMobileException
    {
        // Caches by default, as long as the manager allows caching.
        return getProvider( className, true );
    }

    public static ThirdPartyTokenManager getProvider(final String className, final boolean cacheInstance)
    throws IdentityGuardMobileException
    {
        // Unchecked exception: calling getProvider before setContext is a programming error, not a
        // recoverable failure.
        if ( context == null )
            throw new RuntimeException( "You must set the context from your application first." );

        ThirdPartyTokenManager manager;
        // A null class name returns null instead of throwing.
        if ( className == null )
            manager = null;
        else if ( managerCache.containsKey( className ) )
            manager = managerCache.get( className );
        else
        {
            try
            {
                final Class<ThirdPartyTokenManager> managerType = ThirdPartyTokenManager.class;
                // The class must be visible to the class loader used by Class.forName; otherwise
                // the lookup throws ClassNotFoundException.
                final Class<?> implClass = Class.forName( className );
                if ( !managerType.isAssignableFrom( implClass ) )
                    throw new IdentityGuardMobileException( "Class [" + className + "] does not implement "
                            + ThirdPartyTokenManager.class.getName() );
                // newInstance needs a public no-argument constructor.
                manager = managerType.cast( implClass.newInstance() );
                // Context and listener are set before caching, so every cached manager already
                // holds both.
                manager.setContext( context );
                manager.setPreLicensingListener( preLicensingListener );
                // Caching needs both the caller's consent and the manager's own
                // isInstanceCachingAllowed. On a cache hit, cacheInstance is ignored.
                if ( cacheInstance && manager.isInstanceCachingAllowed() )
                    managerCache.put( className, manager );
            }
            catch (final ClassNotFoundException e)
            {
                throw new IdentityGuardMobileException( "Could not find class [" + className + "]" );
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                throw new IdentityGuardMobileException( "Could not instantiate class [" + className + "]" );
            }
        }
        // Either null, a cached instance, or a new one configured with the current context and
        // listener.
        return manager;
    }

    /**
     * Sets the application context that is passed to the token managers created by this factory. It must be
     * set before {@link #getProvider(String, boolean)} is called.
     *
     * @param newContext  the new context.
     */
    public static void setContext(final Context newContext)
    {
        // Only affects managers created later; cached managers keep the context they were built
        // with.
        context = newContext;
    }

    public static void setPreLicensingManager(final ThirdPartyTokenPreLicensingListener newPreLicensingListener)
    {
        preLicensingListener = newPreLicensingListener;
        // Unlike setContext, this also updates managers that are already cached.
        for (final ThirdPartyTokenManager manager : managerCache.values())
            manager.setPreLicensingListener( newPreLicensingListener );
    }
}
