package com.velledex.cacheengine.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineModule;
import com.velledex.common.data.source.DataUsageDataSourceFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Opens the feature screens as the home cards do, their stats task run on the spot. */
final class FeatureScreens {

    private FeatureScreens() {
    }

    static CacheEngineComponent component() {
        return ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent();
    }

    /** The usage store the screens read, over the app's own database. */
    static DataUsageDataSourceFactory usageStore() {
        CacheEngineComponent component = component();
        return CacheEngineModule.provideDataUsageDataSourceFactory(RuntimeEnvironment.getApplication(),
                CacheEngineModule.provideClock(), component.getSettingsStore(), component.getClientContext());
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
