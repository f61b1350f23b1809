package com.velledex.platform.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastHelperTest {

    @Test
    public void sendKeepsTheBroadcastInsideTheApp() {
        Application app = RuntimeEnvironment.getApplication();

        BroadcastHelper.send(app, new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 5));

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals(5, sent.getIntExtra("command", 0));
    }
}
