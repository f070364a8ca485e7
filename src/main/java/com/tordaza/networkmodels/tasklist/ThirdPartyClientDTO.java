/*
 * Flags, read by Gson from JSON, that say which third-party integrations are switched on. Any key
 * missing from the payload leaves its flag false. There are only getters, one per flag, so values
 * come from deserialization alone.
 */
package com.tordaza.networkmodels.tasklist;

import com.google.gson.annotations.SerializedName;

public class ThirdPartyClientDTO {

    /**
     * The field googleAnalytics is bound to "firebaseGoogleAnalytics", not to a key named
     * "googleAnalytics". The separate "googleAnalytics360" key feeds its own flag.
     */
    @SerializedName("firebaseGoogleAnalytics")
    private boolean googleAnalytics;

    /**
     * The field crashlytics is read from the key "firebaseCrashlytics".
     */
    @SerializedName("firebaseCrashlytics")
    private boolean crashlytics;

    @SerializedName("amplitude")
    private boolean amplitude;

    @SerializedName("mixpanel")
    private boolean mixpanel;

    @SerializedName("cleverTap")
    private boolean cleverTap;

    @SerializedName("googleAnalytics360")
    private boolean googleAnalytics360;

    @SerializedName("appsFlyer")
    private boolean appsFlyer;

    @SerializedName("apptimize")
    private boolean apptimize;

    @SerializedName("moEngage")
    private boolean moEngage;

    /**
     * This flag is a single boolean for "otherThirdParty" and does not list which integrations it
     * covers.
     */
    @SerializedName("otherThirdParty")
    private boolean otherThirdParty;

    public boolean isGoogleAnalytics() {
        return googleAnalytics;
    }

    public boolean isCrashlytics() {
        return crashlytics;
    }

    public boolean isAmplitude() {
        return amplitude;
    }

    public boolean isMixpanel() {
        return mixpanel;
    }

    public boolean isCleverTap() {
        return cleverTap;
    }

    public boolean isAppsFlyer() {
        return appsFlyer;
    }

    public boolean isApptimize() {
        return apptimize;
    }

    public boolean isMoEngage() {
        return moEngage;
    }

    public boolean isOtherThirdParty() {
        return otherThirdParty;
    }

    public boolean isGoogleAnalytics360() {
        return googleAnalytics360;
    }
}
