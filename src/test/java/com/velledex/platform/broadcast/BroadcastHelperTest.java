package com.velledex.platform.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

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

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals(5, sent.getIntExtra("command", 0));
    }
}
