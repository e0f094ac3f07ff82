package com.tortavel.makeupcontouring;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app. Every instance works on the same preferences file of the
 * application, so a value written through one instance is seen by all others at once.
 */
public class Config {

    private static final String PREFS = "config";

    private SharedPreferences prefs;

    public Config(Context context) {
        // The application context is used so a Config never holds on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when the key is missing
     */
    public String getLocal(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Stores the value; a null value removes the key.
     */
    public void setLocal(String key, String value) {
        // apply writes to disk in the background, but the new value is in memory at once, so
        // getLocal sees it right away.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Stores a number as text, so getLocal can read it back.
     */
    public void setInterVal(String key, int value) {
        // For example, 5 is stored as "5", and callers parse what getLocal returns.
        setLocal(key, String.valueOf(value));
    }
}
