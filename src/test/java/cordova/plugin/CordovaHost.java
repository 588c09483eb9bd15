package cordova.plugin;

import android.content.ContextWrapper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.AndroidKeyStoreProvider;

/**
 * Does what Cordova does to run the plugin, and no more: Cordova's own PluginManager with an entry
 * for the plugin class, Cordova's CordovaInterfaceImpl over an activity on the Robolectric
 * application, and a web view that records each result by callback id.
 */
public final class CordovaHost {
    public static final String SERVICE = "SoftToken";
    static final String PLUGIN_CLASS = "cordova.plugin.entrustsofttoken.entrustSoftTokenPlugin";

    private final Map<String, PluginResult> results = new HashMap<>();
    private final PluginManager pluginManager;
    private int lastCallbackId;

    public CordovaHost() throws ReflectiveOperationException {
        AndroidKeyStoreProvider.install();
        AppCompatActivity activity = new AppCompatActivity();
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(activity, RuntimeEnvironment.getApplication());
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, Executors.newCachedThreadPool());
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        synchronized (results) {
                            results.put((String) args[1], (PluginResult) args[0]);
                            results.notifyAll();
                        }
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        pluginManager = new PluginManager(webView, cordova,
                Collections.singletonList(new PluginEntry(SERVICE, PLUGIN_CLASS, false)));
    }

    /**
     * Runs one action with its JSON argument array and waits for its result, which the plugin may
     * send later from Cordova's thread pool. Returns null when none comes within 30 seconds.
     */
    public PluginResult call(String action, String jsonArgs) throws InterruptedException {
        String callbackId = SERVICE + ++lastCallbackId;
        pluginManager.exec(SERVICE, action, callbackId, jsonArgs);
        long deadline = System.currentTimeMillis() + 30000;
        synchronized (results) {
            while (!results.containsKey(callbackId) && System.currentTimeMillis() < deadline) {
                results.wait(deadline - System.currentTimeMillis());
            }
            return results.get(callbackId);
        }
    }

    /** The status name and message of a result, e.g. "OK Token is activated". */
    public static String describe(PluginResult result) {
        if (result == null) {
            return "NO_RESULT";
        }
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                ? result.getStrMessage() : result.getMessage();
        return PluginResult.Status.values()[result.getStatus()] + " " + message;
    }
}
