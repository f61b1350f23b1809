package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.common.eventbus.Subscribe;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.settings.ScreenStateEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {

    private final List<Boolean> posted = new ArrayList<Boolean>();

    @Subscribe
    public void onScreen(ScreenStateEvent event) {
        posted.add(event.isScreenOn());
    }

    @Test
    public void screenOffAndOnSendTheirCommandsAndPostTheState() {
        CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
        ((CacheEngineComponent) app.getComponent()).getServiceDispatcher().register(this);
        ScreenReceiver receiver = new ScreenReceiver(app, true);

        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(31, lastCommand(app));
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(30, lastCommand(app));
        assertEquals(List.of(false, true), posted);
    }

    private static int lastCommand(CacheEngineApplication app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("command", -1);
    }
}
