/*
 * Turns a JSON configuration document into display settings: name, color, transaction URL and up
 * to four logo images. parseConfig decodes the fetched bytes as UTF-8 JSON and hands the object to
 * the private constructor. The constructor reads the fields and picks label and logo entries using
 * the keys produced by LocaleIterator from the default locale and the string "default". It then
 * downloads each logo size through the CommCallback. JSON or encoding failures are logged and
 * yield null, while download errors propagate as IdentityGuardMobileException.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.util.Log;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFile {
    String name;
    String color;
    byte[] xLargeGraphic;
    byte[] smallGraphic;
    byte[] mediumGraphic;
    byte[] largeGraphic;
    String transactionUrl;
    String configUrl;

    /**
     * Creates a ConfigFile with every field null, to be filled through the setters.
     */
    ConfigFile() {}

    private ConfigFile(String configURL, CommCallback commCallback, JSONObject jsonObject)
            throws IdentityGuardMobileException {
        this.configUrl = configURL;
        // optString returns an empty string for a missing key, so trimToNull turns both missing
        // and blank values into null.
        this.transactionUrl = trimToNull(jsonObject.optString("transactionurl"));
        this.color = trimToNull(jsonObject.optString("color"));
        // The color gets a leading '#', so "ff0000" becomes "#ff0000"; a missing or blank color
        // stays null rather than becoming "#".
        if (this.color != null) {
            this.color = '#' + this.color;
        }
        JSONObject labelJSONObject = jsonObject.optJSONObject("label");
        if (labelJSONObject != null) {
            this.name = trimToNull(ConfigFile.findLocalizedLabel(labelJSONObject));
        }
        JSONObject logoJSONObject = jsonObject.optJSONObject("logo");
        if (logoJSONObject != null) {
            // Only the first locale entry that is a JSON object is used. Its four size keys are
            // fetched one after another, each through a separate get call, and a missing or blank
            // key leaves that graphic null.
            JSONObject logoAvailableInLocale = ConfigFile.findLogoObject(logoJSONObject);
            if (logoAvailableInLocale != null) {
                this.smallGraphic = this.fetchGraphic(logoAvailableInLocale, commCallback, "small");
                this.mediumGraphic = this.fetchGraphic(logoAvailableInLocale, commCallback, "medium");
                this.largeGraphic = this.fetchGraphic(logoAvailableInLocale, commCallback, "large");
                this.xLargeGraphic = this.fetchGraphic(logoAvailableInLocale, commCallback, "xlarge");
            }
        }
    }

    /**
     * Returns null after an info-level log when the body cannot be decoded or is not a JSON
     * object. An exception thrown by a logo download is not caught here and reaches the caller.
     */
    static ConfigFile parseConfig(CommCallback commCallback, String configURL, CommResult commResult)
            throws IdentityGuardMobileException {
        try {
            return new ConfigFile(configURL, commCallback, new JSONObject(new String(commResult.getData(), "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Log.i(ConfigFile.class.getName(), "There was a problem processing the config file.", e);
        } catch (JSONException e) {
            Log.i(ConfigFile.class.getName(), "There was a problem parsing the JSON objects in the config file.", e);
        }
        return null;
    }

    /**
     * Null stays null, "  " becomes null, and " Acme " becomes "Acme".
     */
    private static String trimToNull(String s) {
        if (s == null) {
            return s;
        }
        String trimmed = s.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        return trimmed;
    }

    /**
     * Returns the first non-empty value among the locale keys, untrimmed (the caller trims it), or
     * null if every key is absent or empty.
     */
    private static String findLocalizedLabel(JSONObject jsonObject) {
        String s;
        Iterator<String> localeIterator = new LocaleIterator(Locale.getDefault(), "default");
        while (localeIterator.hasNext()) {
            s = jsonObject.optString(localeIterator.next());
            if (s.length() <= 0) continue;
            return s;
        }
        return null;
    }

    /**
     * Sends a GET request for the URL stored under key, with a maximum response size of 1000000,
     * and returns the result's body bytes.
     */
    private byte[] fetchGraphic(JSONObject jsonObject, CommCallback commCallback, String key)
            throws IdentityGuardMobileException {
        String s = ConfigFile.trimToNull(jsonObject.optString(key));
        if (s != null) {
            CommRequest commRequest = new CommRequest();
            commRequest.setURL(s);
            commRequest.setMaximumResponseSize(1000000);
            return commCallback.get(commRequest).getData();
        }
        return null;
    }

    /**
     * Works like findLocalizedLabel but takes the first key whose value is a JSON object, so a
     * string value under a locale key is skipped.
     */
    private static JSONObject findLogoObject(JSONObject jsonObject) {
        Iterator<String> localeIterator = new LocaleIterator(Locale.getDefault(), "default");
        while (localeIterator.hasNext()) {
            JSONObject logoObject = jsonObject.optJSONObject(localeIterator.next());
            if (logoObject == null) continue;
            return logoObject;
        }
        return null;
    }

    public String getColor() {
        return this.color;
    }

    public String getConfigURL() {
        return this.configUrl;
    }

    public byte[] getLargeGraphic() {
        return this.largeGraphic;
    }

    public byte[] getMediumGraphic() {
        return this.mediumGraphic;
    }

    public String getName() {
        return this.name;
    }

    public byte[] getSmallGraphic() {
        return this.smallGraphic;
    }

    public String getTransactionURL() {
        return this.transactionUrl;
    }

    public byte[] getXLargeGraphic() {
        return this.xLargeGraphic;
    }

    /**
     * The public setters store values as given, without the trimming or '#' prefix the constructor
     * applies.
     */
    public void setColor(String color) {
        this.color = color;
    }

    public void setConfigURL(String configURL) {
        this.configUrl = configURL;
    }

    public void setLargeGraphic(byte[] largeGraphic) {
        this.largeGraphic = largeGraphic;
    }

    public void setMediumGraphic(byte[] mediumGraphic) {
        this.mediumGraphic = mediumGraphic;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSmallGraphic(byte[] smallGraphic) {
        this.smallGraphic = smallGraphic;
    }

    public void setTransactionURL(String transactionURL) {
        this.transactionUrl = transactionURL;
    }

    public void setXLargeGraphic(byte[] xLargeGraphic) {
        this.xLargeGraphic = xLargeGraphic;
    }
}
