/*
 * Static helpers shared by the SDK's server calls: building request parameter tables, posting them
 * through a comm callback, turning the response bytes into JSON and reading its status field. A
 * typical path is createTransactionParams, optionally extended by putTransactionParams and
 * addAppSchemeTransactionParam, then postRequest, then getJSONData and isStatusOk or
 * isStatusShouldTryFallback. It also checks numeric API versions and picks an OCRA suite from a
 * digit length.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.UnsupportedApiVersionException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkHelpers {
    public static final String OCRA_SUITE_SHA256_6_QA8 = "OCRA-1:HOTP-SHA256-6:QA08";
    public static final String OCRA_SUITE_SHA256_8_QA8 = "OCRA-1:HOTP-SHA256-8:QA08";

    private SdkHelpers(){}

    public static boolean isAnyNull(Object...objs) {
        for(Object obj: objs) {
            if(obj == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotNullOrEmpty(String s) {
        return null != s && !s.isEmpty();
    }

    /**
     * Only "1" maps to true; every other string, including "true", maps to false, and s must not
     * be null.
     */
    public static boolean toIntBoolean(String s) {
        return s.equalsIgnoreCase(ONE);
    }
    public static String toIntString(boolean b) {
        return b ? ONE : ZERO;
    }

    public static boolean isStatusOk(String status) {
        return "OK".equalsIgnoreCase(status);
    }

    public static boolean isStatusUnsupportedVersion(String status) {
        return "UNSUPPORTED_VERSION".equalsIgnoreCase(status);
    }

    public static boolean isStatusInvalidCommand(String status) {
        return "INVALID_COMMAND".equalsIgnoreCase(status);
    }

    /**
     * Unlike the string overload, this trims the value, so " ok " counts; a missing status, or one
     * getString cannot read, leaves the empty string and gives false.
     */
    public static boolean isStatusOk(JSONObject jsonResult) {
        String status = "";
        try {
            if (jsonResult.has("status")) {
                status = jsonResult.getString("status");
            }
        } catch (JSONException e) {
            // no problem
        }
        return status == null ? false : status.trim().equalsIgnoreCase("OK");
    }

    /**
     * True for INVALID_COMMAND or UNSUPPORTED_VERSION, compared case-insensitively; OK and null
     * give false.
     */
    public static boolean isStatusShouldTryFallback(String status) {
        return isStatusInvalidCommand(status) || isStatusUnsupportedVersion(status);
    }

    public static void addAppSchemeTransactionParam(Hashtable params) {

        String appScheme = PlatformDelegate.getApplicationScheme();
        if(appScheme==null) return;

        String[] parts = appScheme.split(":");
        String scheme = parts[0];
        if(isValidScheme(scheme)) {
            params.put("appscheme", scheme);
        }
    }

    private static boolean isValidScheme(String scheme) {
        // Requires a leading lowercase letter followed by lowercase letters, digits, '-', '.' or
        // '+'; a name with capitals such as "MyApp" is rejected, so no appscheme entry is sent.
        return Pattern.matches("[a-z]+[-.+a-z0-9]*",scheme);
    }

    public static void checkMinApiVersion(String version, int minVersion) throws UnsupportedApiVersionException {
        try {
            // For example, version "3" with minVersion 4 throws, "4" passes, and "abc" or null is
            // reported as not a number.
            int versionNumber = Integer.parseInt(version);
            if(versionNumber < minVersion) {
                throw new UnsupportedApiVersionException();
            }
        } catch (NumberFormatException e) {
            throw new UnsupportedApiVersionException("version is not a number: " + version);
        }
    }

    public static ArrayList<String> createArrayList(String ... items) {
        ArrayList<String> list = new ArrayList<>();
        for(String s: items) {
            list.add(s);
        }
        return list;
    }

    /**
     * The command goes under "cmd" first, so a pair keyed "cmd" replaces it. Each non-null pair is
     * {key, value}, and a later duplicate key overwrites an earlier one. Hashtable rejects a null
     * key or value with NullPointerException.
     */
    public static Hashtable createTransactionParams(String command, String[]... params) {
        Hashtable request = new Hashtable();
        request.put("cmd", command);
        for (String[] param : params) {
            if(param!=null)
            request.put(param[0], param[1]);
        }
        return request;
    }

    /**
     * Adds the pairs into the given table and returns that same table; a null varargs array leaves
     * it untouched.
     */
    public static Hashtable putTransactionParams(Hashtable request, String[]... params) {
        if(params==null) return request;
        for (String[] param : params) {
            request.put(param[0], param[1]);
        }
        return request;
    }

    public static final int MAX_TRANSACTION_SIZE = 1000000;
    public static final String LOG_COMPONENT = SdkHelpers.class.getName();
    public static final String ONE = "1";
    public static final String ZERO = "0";

    public static CommResult postRequest(CommCallback callback, String path, Hashtable params) throws IdentityGuardMobileException {
        return postRequest(callback, path, params, MAX_TRANSACTION_SIZE);
    }

    /**
     * A null callback falls back to the platform's default; the request bounds the response at
     * maxSize, which the shorter overload sets to MAX_TRANSACTION_SIZE.
     */
    public static CommResult postRequest(CommCallback callback, String path, Hashtable params, int maxSize) throws IdentityGuardMobileException {

        if (callback == null) {
            callback = PlatformDelegate.getCommCallback();
        }

        CommRequest commRequest = new CommRequest();
        commRequest.setURL(path);
        commRequest.setParameters(params);
        commRequest.setMaximumResponseSize(maxSize);

        return callback.post(commRequest);
    }

    public static JSONObject getJSONData(CommResult result, boolean required) throws BadServerResponseException {
        byte[] data;
        JSONObject jsonResult;
        if (result == null) {
            throw new BadServerResponseException("result is null");
        }
        if ((data = result.getData()) == null) {
            throw new BadServerResponseException("result data is null");
        }
        try {
            // Bytes are decoded as UTF-8; with required set, a body lacking "status" is rejected,
            // and every failure surfaces as BadServerResponseException.
            jsonResult = new JSONObject(new String(data, "UTF-8"));
            if (required && !jsonResult.has("status")) {
                throw new BadServerResponseException("response has no status");
            }
            return jsonResult;
        } catch (UnsupportedEncodingException exception) {
            throw new BadServerResponseException("encoding exception");
        } catch (JSONException exception) {
            throw new BadServerResponseException("JSON exception: " + exception.getLocalizedMessage());
        }
    }

    public static String getOcraSuiteForLength(int length) {
        // Only 8 selects the 8-digit suite; any other length, including 0 or 7, gets the 6-digit
        // one.
        return length == 8 ? OCRA_SUITE_SHA256_8_QA8 : OCRA_SUITE_SHA256_6_QA8;
    }
}
