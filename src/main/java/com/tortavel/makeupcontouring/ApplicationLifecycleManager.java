package com.tortavel.makeupcontouring;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started and resumed activities, so code without an activity (the push
 * service) can tell whether the app is on screen.
 */
public class ApplicationLifecycleManager implements Application.ActivityLifecycleCallbacks {

    /**
     * These are static and volatile so the push service can read them from another thread without
     * holding the manager. Only the lifecycle callbacks write them.
     */
    private static volatile int visibleCount;
    private static volatile int foregroundCount;

    public ApplicationLifecycleManager() {
        // One manager per application: a new application starts with nothing on screen.
        visibleCount = 0;
        foregroundCount = 0;
    }

    /**
     * @return true while an activity of the app is resumed
     */
    public static boolean isAppInForeground() {
        return foregroundCount > 0;
    }

    /**
     * @return true while an activity of the app is started (visible)
     */
    public static boolean isAppVisible() {
        return visibleCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        visibleCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundCount++;
    }

    /**
     * When one activity replaces another, the old one pauses before the new one resumes, so
     * isAppInForeground is briefly false. The old one stops only after the new one has started, so
     * visibleCount goes 1, 2, 1 and isAppVisible stays true.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        foregroundCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        visibleCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
