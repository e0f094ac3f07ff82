package com.tortavel.makeupcontouring;

import android.app.Application;

import com.firebase.client.Firebase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: sets up the Firebase client, tracks which activities are on screen and hands
 * out the one analytics tracker.
 */
public class AnalyticsApplication extends Application {

    private static final String TRACKING_ID = "UA-XXXXX-Y";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase needs the context before any client is used, so it is set before any activity
        // is created.
        Firebase.setAndroidContext(this);
        registerActivityLifecycleCallbacks(new ApplicationLifecycleManager());
    }

    /**
     * @return the tracker shared by the whole app, created on first use
     */
    synchronized public Tracker getDefaultTracker() {
        // Synchronized, so two threads asking at once cannot create two trackers.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
