package com.velledex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velledex.cacheengine.manager.PlatformRestrictionsPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {

    public static class StartedService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void onceLimitsApplyTheServiceStartsInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        PlatformRestrictionsPolicy restrictions = new PlatformRestrictionsPolicy();

        ServiceStarter.start(app, new Intent(app, StartedService.class), restrictions);
        Intent plain = shadowOf(app).getNextStartedService();
        StartedService service = Robolectric.buildService(StartedService.class, plain).create().get();
        assertFalse(new IntentParser(service).handleStartIntent(plain));

        restrictions.applyLimits();
        ServiceStarter.start(app, new Intent(app, StartedService.class), restrictions);
        Intent foreground = shadowOf(app).getNextStartedService();
        assertTrue(new IntentParser(service).handleStartIntent(foreground));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
