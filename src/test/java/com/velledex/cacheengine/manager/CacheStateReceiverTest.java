package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.platform.broadcast.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheStateReceiverTest {

  @Test
  public void commandBroadcastReachesTheListenerWithItsExtras() {
    final List<String> heard = new ArrayList<>();
    CacheStateReceiver receiver = new CacheStateReceiver(new CommandListener() {
      @Override
      public void onStateChanged(Context context, int state) {
      }

      @Override
      public void onCommand(Context context, int command, int value, String data) {
        heard.add(command + "/" + value + "/" + data);
      }
    });
    Context context = RuntimeEnvironment.getApplication();
    context.registerReceiver(receiver, receiver.intentFilter);

    BroadcastHelper.send(context, new Intent("com.velledex.cacheengine.ACTION_COMMAND")
        .putExtra("command", 116).putExtra("int", 0).putExtra("string", "com.example.app"));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, heard.size());
    assertEquals("116/0/com.example.app", heard.get(0));
  }

  @Test
  public void settingTheServiceStateReachesTheListenerWithItsCode() {
    final List<Integer> states = new ArrayList<>();
    CacheStateReceiver receiver = new CacheStateReceiver(new CommandListener() {
      @Override
      public void onStateChanged(Context context, int state) {
        states.add(state);
      }

      @Override
      public void onCommand(Context context, int command, int value, String data) {
      }
    });
    CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
    app.registerReceiver(receiver, receiver.intentFilter);

    ((CacheEngineComponent) app.getComponent()).getServiceManagerState().setState(4);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of(4), states);
  }
}
