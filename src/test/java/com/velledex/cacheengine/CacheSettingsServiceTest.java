package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.cache.EventBus;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.settings.AppPreferences;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsChangedEvent;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheSettingsServiceTest {

    @Test
    public void turningTheServiceOnIsApplied() {
        Application context = RuntimeEnvironment.getApplication();
        SharedPreferences raw = context.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE);
        PropertyBuilder defaults = new PropertyBuilder();
        SettingsStore settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(
                new SharedPreferencesStore(raw), defaults), defaults, new DefaultValidatingPreferenceStore(defaults));
        final List<Object> stateChanges = new ArrayList<Object>();
        ServiceManagerState state = (ServiceManagerState) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServiceManagerState.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPreferenceChanged")) {
                        stateChanges.add(args[0]);
                    }
                    return null;
                });
        CacheSettingsService service = new CacheSettingsService(context, settings, new AppPreferences(raw), null,
                null, null, null, null, null, state, null, null, null, null, state, null, null, null, null);
        EventBus eventBus = new EventBus();
        CacheEngineModule.provideSharedPreferencesStoreListener(eventBus, service);
        settings.putBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, true);
        settings.putBoolean(PreferenceKey.ENABLED, true);

        int sentBefore = shadowOf(context).getBroadcastIntents().size();

        eventBus.post(new SettingsChangedEvent(PreferenceKey.ENABLED.getKey(), true));

        assertTrue(service.isEnabled());
        assertFalse(settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS));
        assertEquals(1, stateChanges.size());
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        sent = sent.subList(sentBefore, sent.size());
        assertEquals(3, sent.size());
        assertEquals(500, sent.get(0).getIntExtra("command", 0));
        assertEquals(517, sent.get(1).getIntExtra("command", 0));
        assertEquals("com.velledex.cacheengine.SETTINGS_CHANGE", sent.get(2).getAction());
        assertEquals("enabled", sent.get(2).getStringExtra("preference_key"));
    }
}
