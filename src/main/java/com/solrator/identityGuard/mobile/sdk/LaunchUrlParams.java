package com.solrator.identityGuard.mobile.sdk;

public class LaunchUrlParams {
    /** Scheme or protocol. */
    private String scheme;
    /** Sub-action description. */
    private String action;

    /**
     * The setters are package-private, so only this package fills the values. Outside code reads
     * them through the getters.
     */
    void setScheme(String scheme) {
        this.scheme = scheme;
    }

    void setAction(String action) {
        this.action = action;
    }

    /**
     * Get the action part of the application URL.
     * @return Returns the "action" part of the application URL.
     */
    public String getAction() {
        return action;
    }

    /**
     * Get the scheme of the application URL.
     * @return Returns the scheme of this application.
     */
    public String getScheme() {
        return scheme;
    }
}
