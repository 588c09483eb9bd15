/*
 * Describes one outgoing request: URL, parameter table, cookie table and a maximum response size.
 * The fields are set through package-private setters and read by a CommCallback implementation.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.util.Hashtable;

public class CommRequest {
    private String url;
    private Hashtable parameters;
    private Hashtable cookies;
    /**
     * Stays -1 unless setMaximumResponseSize is called; ConfigFile passes 1000000 for logo
     * downloads.
     */
    private int maximumResponseSize = -1;

    CommRequest(){}

    void setMaximumResponseSize(int size) {
        maximumResponseSize = size;
    }

    void setURL(String url) {
        this.url = url;
    }

    void setParameters(Hashtable pairs) {
        this.parameters = pairs;
    }

    public Hashtable getCookies() {
        return cookies;
    }

    public int getMaximumResponseSize() {
        return maximumResponseSize;
    }

    public Hashtable getParameters() {
        return parameters;
    }

    public String getURL() {
        return url;
    }
}
