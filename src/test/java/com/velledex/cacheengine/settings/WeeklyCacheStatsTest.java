package com.velledex.cacheengine.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.storage.model.UserStatistic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WeeklyCacheStatsTest {

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void theWeeklyStatsLoadAndShowOneLineAWeek() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WeeklyCacheStats weekly = new WeeklyCacheStats();
        host.getFragmentManager().beginTransaction().add(weekly, "weekly").commitNow();
        UserStatistic stat = new UserStatistic();
        stat.setClientId("com.example.app");
        stat.setSource("com.example.app");
        stat.setConnectionType(ConnectionType.WIFI);
        stat.setTimestamp(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
        stat.requestCount = 5;
        weekly.dataSources.getUserStatisticDataSource().insert(stat);

        weekly.onResume();
        shadowOf(Looper.getMainLooper()).idle();

        String[] lines = ((TextView) weekly.getView()).getText().toString().split("\n");
        assertEquals("per week", lines[0]);
        assertEquals(5, lines.length);
        Calendar today = Calendar.getInstance();
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + ": 0 requests", lines[4]);
        // The requests of ten days ago fall in the week before last.
        assertEquals(" 5 requests", lines[3].substring(lines[3].indexOf(':') + 1));
    }
}
