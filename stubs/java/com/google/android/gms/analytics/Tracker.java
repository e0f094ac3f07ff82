// Stand-in for Google Play services analytics: a tracker that only logs the hits it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String trackingId;
    private String clientId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Flag ignored here, unlike the real tracker.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " client=" + clientId + " screen=" + screenName + " " + hit);
    }
}
