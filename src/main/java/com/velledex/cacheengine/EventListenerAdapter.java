package com.velledex.cacheengine;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.SettingsChangedEvent;

/**
 * Registered on the EventBus for a screen or the service: hands each setting change posted there
 * to the owner's onSharedPreferenceChanged, with its key and the app's preferences (those of the
 * running application, looked up through the owner's Context or a settings fragment's activity).
 */
public final class EventListenerAdapter {
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public EventListenerAdapter(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.listener = listener;
    }

    @Subscribe
    public void onSettingsChanged(SettingsChangedEvent event) {
        Context context = listener instanceof Context ? (Context) listener
                : listener instanceof Fragment ? ((Fragment) listener).getActivity() : null;
        SharedPreferences preferences = context != null
                ? CacheEngineHolder.INSTANCE.get(context).getModule().preferences : null;
        listener.onSharedPreferenceChanged(preferences, event.getKey());
    }
}
