package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayNotifierTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();

    @Test
    public void theVpnDisabledNotificationNamesTheAppAndItsTapAsksForTheRestart() {
        final CacheEngineComponent component = (CacheEngineComponent) app.getComponent();
        OverlayNotifierFactory.create(() -> app, component::getSettingsStore, component::getClientContext).get()
                .showVpnDisabledNotification();

        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(11);
        final String appName = app.getString(R.string.app_name);
        assertEquals(appName + " is off", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("com.velledex.cacheengine.START_DISABLED_MOBOLIZE_NOTIFICATION",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void toastsShowFromAnyThreadAndTheErrorDialogFinishesTheScreenWhenAsked() throws Exception {
        final Thread worker = new Thread(() -> OverlayNotifier.showToastOnContext(app, "from the worker", 0));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from the worker", ShadowToast.getTextOfLatestToast());

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OverlayNotifier.showErrorDialog(activity, "Problem", "It broke", R.string.ok, true);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("It broke", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
