package com.velledex.cacheengine;

import android.app.Activity;

import com.velledex.settings.SettingsStore;

import java.lang.ref.WeakReference;

/**
 * Keeps the screen of the app that was resumed last, with its settings; each screen registers
 * again on every resume. The screen is held weakly so a closed one can be collected.
 */
public enum CacheLifecycleHelper {
    INSTANCE;

    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private SettingsStore settings;

    public synchronized void register(Activity activity, SettingsStore settings) {
        this.resumedActivity = new WeakReference<>(activity);
        this.settings = settings;
    }

    public void onActivityResumed(Activity activity, SettingsStore settings) {
        register(activity, settings);
    }
}
