package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.SettingsChangedEvent;

/**
 * Registered on the EventBus for a screen or the service: hands each setting change posted there
 * to the owner's onSharedPreferenceChanged, with its key (no SharedPreferences object is passed).
 */
public final class EventListenerAdapter {
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public EventListenerAdapter(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.listener = listener;
    }

    @Subscribe
    public void onSettingsChanged(SettingsChangedEvent event) {
        listener.onSharedPreferenceChanged(null, event.getKey());
    }
}
