/*
 * Holds the device rules a server policy sets: whether activation or use is allowed on a rooted
 * device, whether face recognition is allowed, and the trusted-execution level. It starts from
 * defaults and overrides them from a JSON document. Both parsing constructors pass their text to
 * loadPolicy, which hands it to parsePolicy and keeps the defaults on null or on any exception.
 * getBundle wraps the stored raw policy text back under a "policy" key, so the Bundle constructor
 * can rebuild the same settings. isActivationOrUsageAllowed combines allowUnsecured with the
 * platform's rooted-device check.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that identifies the policy pushed down by the server to activate the mobile device.
 * If the server does not provide an explicit mobile device policy, the defaults are set automatically.
 *
 */
public class MobileSecurityPolicy
{

    public static final String LOG_COMPONENT = MobileSecurityPolicy.class.getName();

    private boolean allowUnsecured = false;
    private boolean allowFaceRecognition = true;
    private TeePolicy teePolicy = TeePolicy.NOT_ALLOWED;
    /**
     * Raw policy text as received, kept so getBundle can serialize it; it stays null until a
     * policy is parsed.
     */
    private String securityPolicy = null;

    /**
     * Creates a MobileSecurityPolicy object initialized with default values.
     * allowUnsecured == false
     * allowFaceRecognition == true
     * teePolicy == TeePolicy.NOT_ALLOWED
     */
    public MobileSecurityPolicy(){
        // nothing to do, just uses the defaults
    }

    public MobileSecurityPolicy(Bundle bundle) {
        // Expects the string getBundle writes under "policy"; a null bundle or a missing key leads
        // to the defaults in loadPolicy.
        String encodedSecurityPolicy = bundle != null ? bundle.getString("policy") : null;
        loadPolicy(encodedSecurityPolicy);
    }

    public MobileSecurityPolicy(String jsonData)
    {
        loadPolicy(jsonData);
    }

    private void loadPolicy(String jsonData)
    {

        if (jsonData == null) {
            PlatformDelegate.logDebug(LOG_COMPONENT, "Mobile policy is null; using defaults");
            return;
        }

        // try to parse; any exception indicates a failure
        try {
            // If parsing fails part-way, for example when an unknown trustedExecution name makes
            // TeePolicy.valueOf throw, fields assigned before the failure keep their parsed values
            // and the rest keep their defaults.
            parsePolicy(jsonData);
        } catch (Exception e) {
            // device policy could not be read, use defaults
            PlatformDelegate.logWarning(
                LOG_COMPONENT,
                "Mobile policy unparseable\nusing defaults\n");
        }

    }

    /**
     * Only a rooted device is restricted: there the result is the policy's flag, and on any other
     * device it is true whatever the flag says.
     */
    protected static boolean isPermittedOnDevice(boolean allowedInPolicy)
    {
        if (PlatformDelegate.isDeviceRooted())
        {
            return allowedInPolicy;
        }
        else
        {
            return true;
        }
    }

    private void parsePolicy(String jsonData) throws Exception
    {

        JSONObject jsonRoot = new JSONObject(jsonData);

        // If no policy is defined, the defaults are kept
        if (!jsonRoot.has("policy")) {
            PlatformDelegate.logDebug(LOG_COMPONENT, "The defined policy has no policy data.");
        } else {


            Object possiblePolicy = jsonRoot.get("policy");


            // The policy may arrive as JSON text inside a string, e.g.
            // {"policy":"{\"allowUnsecured\":true}"}, which is parsed a second time, or as a
            // nested object; any other value type changes nothing but is still logged.
            if( possiblePolicy instanceof String) {
                JSONObject policy = new JSONObject((String)possiblePolicy);

                securityPolicy = (String) possiblePolicy;
                allowUnsecured = policy.optBoolean("allowUnsecured", false);
                allowFaceRecognition = policy.optBoolean("allowFaceRecognition", true);
                // Absent keys keep the defaults (false, true, NOT_ALLOWED); the trustedExecution
                // name must match an enum constant exactly.
                String value = policy.optString("trustedExecution", TeePolicy.NOT_ALLOWED.name());
                teePolicy = TeePolicy.valueOf(value);

            } else if (possiblePolicy instanceof JSONObject){

                JSONObject policy = (JSONObject)possiblePolicy;

                securityPolicy = policy.toString();
                allowUnsecured = policy.optBoolean("allowUnsecured", false);
                allowFaceRecognition = policy.optBoolean("allowFaceRecognition", true);
                teePolicy = TeePolicy.valueOf(policy.optString("trustedExecution", TeePolicy.NOT_ALLOWED.name()));

            }

            PlatformDelegate.logDebug(LOG_COMPONENT, "Mobile policy [allowUnsecuredDevice=" + allowUnsecured + "] " +
                    "[teePolicy=" + teePolicy + "] " +
                    "[allowFaceRecognition=" + allowFaceRecognition + "]");
        }

    }

    public static boolean hasMobileSecurityPolicy(JSONObject jsonRoot)
    {
        return jsonRoot.has("policy");
    }

    protected boolean isUnsecuredAllowed()
    {
        return allowUnsecured;
    }

    protected boolean isFaceRecognitionAllowed()
    {
        return allowFaceRecognition;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonRoot = new JSONObject();
            // Storing the raw text as a string value means the Bundle constructor later takes the
            // string branch of parsePolicy; with a null securityPolicy, org.json drops the key and
            // the result parses back to defaults.
            jsonRoot.put("policy", securityPolicy);
            bundle.putString("policy", jsonRoot.toString());
        } catch (JSONException ex) {

            PlatformDelegate.logInfo(LOG_COMPONENT, "Could not create bundle from JSON string: " + ex.getMessage());
        }

        return bundle;
    }

    public String getSecurityPolicy()
    {
        return securityPolicy;
    }

    public TeePolicy getTeePolicy() {
        return teePolicy;
    }

    public boolean isActivationOrUsageAllowed()
    {
        return isPermittedOnDevice(isUnsecuredAllowed());
    }
}
