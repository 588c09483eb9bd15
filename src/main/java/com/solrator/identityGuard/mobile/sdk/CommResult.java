/*
 * Holds what a CommCallback returns for one request: response code, body bytes, header fields and
 * cookies. The setters are public so a callback implementation outside the package can fill it in.
 * ConfigFile reads getData both as config JSON and as logo image bytes.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CommResult {
    private Hashtable cookies;
    private byte[] data;
    private Map<String, List<String>> headerFields;
    /**
     * Stays 0 unless setResponseCode is called.
     */
    private int responseCode;

    public CommResult() {
    }

    public Hashtable getCookies() {
        return this.cookies;
    }

    public byte[] getData() {
        return this.data;
    }

    public Map<String, List<String>> getHeaderFields() {
        return this.headerFields;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public void setCookies(Hashtable cookies) {
        this.cookies = cookies;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
