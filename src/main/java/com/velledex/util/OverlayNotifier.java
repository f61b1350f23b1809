/*
 * Shows app notifications, toasts and alert dialogs, and manages two floating developer overlays
 * drawn through the window manager. Every notification method funnels into one static builder that
 * fills in a default icon, a default tap target and an optional sound, then posts through the
 * system NotificationManager on one shared channel. Overlay show calls set a volatile request flag
 * and post creation to the main-thread handler, where the flag is checked again so that a hide
 * issued in between wins; hide clears the flag and removes the view. The injected clientContext
 * must be set before the notification methods run, since they read the default notification icon
 * from it.
 */
package com.velledex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.DevModeOverlay;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.common.client.ClientContext;
import com.velledex.resources.R;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;

public class OverlayNotifier implements CacheManager {
    /**
     * Assigned in the static block at the end of the class; used for the overlay permission
     * warning and for overlay creation failures.
     */
    private static final Logger log;
    private final Context context;
    /**
     * Bound to the main looper in the constructor; overlay creation, overlay text updates and
     * toasts from other threads are posted through it.
     */
    private final Handler mainHandler;
    private final WindowManager windowManager;
    private final SettingsStore features;
    /**
     * Written on the main thread by the posted creation callback and set back to null by the hide
     * methods; null means no overlay view exists.
     */
    private DevModeOverlay bandwidthOverlay;
    private DevModeOverlay doubleTapOverlay;
    /**
     * Volatile so that the callback posted to the main thread sees a hide that ran on another
     * thread after the show was queued.
     */
    private volatile boolean doubleTapOverlayRequested;
    private volatile boolean bandwidthOverlayRequested;
    /**
     * Filled by member injection after construction, not by the constructor;
     * OverlayNotifierFactory sets it right after building the instance.
     */
    @Inject
    ClientContext clientContext;

    @Inject
    public OverlayNotifier(final Context context, final SettingsStore features) {
        this.context = context;
        this.features = features;
        this.mainHandler = new Handler(context.getMainLooper());
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public final void showVpnDisabledNotification() {
        final String title = replaceTemplateVariables(this.context.getString(R.string.notification_vpn_disabled_title), this.context);
        final String text = replaceTemplateVariables(this.context.getString(R.string.notification_vpn_reenable_text), this.context);
        final Context context = this.context;
        // setPackage limits delivery of the broadcast to this app's own receivers.
        final Intent intent = new Intent("com.velledex.cacheengine.START_DISABLED_MOBOLIZE_NOTIFICATION").setPackage(context.getPackageName());
        // A fixed id, so each new call replaces the previous VPN notification instead of stacking
        // a second one, and cancelNotification(11) removes it.
        final int notificationId = 11;
        final int icon = this.clientContext.getNotificationIcon();
        // Notification.FLAG_AUTO_CANCEL
        final int flags = 16;
        final boolean playSound = true;
        // FLAG_CANCEL_CURRENT discards any earlier matching pending broadcast with request code 0
        // before the new one is created.
        buildAndShowNotification(this.context, notificationId, title, text, icon, flags, playSound, PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    public final void showNotification(final int notificationId, final String title, final String text) {
        // Uses the same auto-cancel flag as the VPN notification, with the client icon, no sound
        // and the launcher activity as the tap target.
        buildAndShowNotification(this.context, notificationId, title, text, this.clientContext.getNotificationIcon(), 16, false, null);
    }

    @Override
    public final void showNotificationWithFlags(final int notificationId, final String title, final String text, final int icon, final int flags, final boolean playSound) {
        // An icon of 0 falls back to the client's notification icon; the caller's flags are passed
        // through unchanged.
        buildAndShowNotification(this.context, notificationId, title, text, (icon == 0) ? this.clientContext.getNotificationIcon() : icon, flags, playSound, null);
    }

    /** Without an explicit content intent, tapping the notification opens the app's launcher activity. */
    private static void buildAndShowNotification(final Context context, final int notificationId, final String title, final String text, final int icon, final int flags, final boolean playSound, PendingIntent launchIntent) {
        if (launchIntent == null) {
            launchIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Every notification goes through the single shared channel from
        // createNotificationBuilder, so its importance applies to all of them.
        final NotificationCompat.Builder builder = createNotificationBuilder(context).setContentTitle(title).setContentText(text).setSmallIcon(icon);
        builder.setPriority(1);
        builder.setContentIntent(launchIntent);
        if (playSound) {
            // Only the system default notification sound can be chosen here; no custom sound can
            // be passed.
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The accent color is applied only on Lollipop and later; older releases build
                // without it.
                builder.setColor(-16777216);
            }
            notification = builder.build();
        }
        else {
            notification = builder.build();
        }
        // Flags are OR'ed in after build(), so the flags the builder already set stay in place;
        // passing 16 adds auto-cancel on top of them.
        notification.flags |= flags;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }

    public static NotificationCompat.Builder createNotificationBuilder(final Context context) {
        // Every notification posted by this class shares this one channel name, description and
        // id.
        return createChannelBuilder(context, "Notifications", "Notifications", 4, "2232", 1);
    }

    public static NotificationCompat.Builder createChannelBuilder(final Context context, final String channelName, final String channelDescription, final int importance, final String channelId, final int channelOption) {
        // The value that NotificationChannels.createChannel returns is handed to the builder as
        // its channel id.
        return new NotificationCompat.Builder(context, NotificationChannels.createChannel(context, channelName, channelDescription, importance, channelId, channelOption));
    }

    @Override
    public final void cancelNotification(final int notificationId) {
        ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    @Override
    public final void requestOverlayPermission(final Object target) {
        // Only an Activity can host the dialog and receive the settings result; any other target
        // is rejected with IllegalArgumentException.
        if (!(target instanceof Activity)) {
            throw new IllegalArgumentException("Expected Activity");
        }
        final Activity activity = (Activity) target;
        OverlayNotifier.log.warn("Requesting overlay: {}", activity.getClass().getSimpleName());
        // The dialog appears only in dev mode, on Android 6.0 or later, and only while the app
        // still lacks the draw-over-other-apps permission; otherwise the call only logs.
        if (this.features.isDevModeEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this.context)) {
            final AlertDialog create = new AlertDialog.Builder(activity).create();
            create.setTitle("Alert");
            create.setMessage("Enable window overlays?");
            create.setButton(-3, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    dialogInterface.dismiss();
                    final Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent.setData(Uri.parse("package:" + OverlayNotifier.this.context.getPackageName()));
                    // Opens the system overlay permission screen for this package; the result
                    // returns to the activity's onActivityResult with request code 456.
                    activity.startActivityForResult(intent, 456);
                }
            });
            create.show();
        }
    }

    @Override
    public final boolean isDoubleTapOverlayShowing() {
        // Stays false between showDoubleTapOverlay and the moment its posted callback actually
        // creates the view, and also when that creation threw.
        return this.doubleTapOverlay != null;
    }

    @Override
    public final void showDoubleTapOverlay() {
        // Unlike the bandwidth overlay, this one also needs dev mode; without overlay permission
        // or below Android 6.0 the call does nothing and the request flag keeps its old value.
        if (this.features.isDevModeEnabled() && this.features.isEnabled(PreferenceKey.DOUBLE_TAP) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this.context)) {
            this.doubleTapOverlayRequested = true;
            // Skips posting when the overlay already exists; two shows before the callback runs
            // post twice, but the null check inside makes the second one a no-op.
            if (this.doubleTapOverlay == null) {
                this.postOverlayCallback(new Callback<Void>() {
                    @Override
                    public final void callback(final Void ignored) {
                        // Checked again on the main thread: a hide that ran after the post leaves
                        // the flag false, so no overlay is created.
                        if (OverlayNotifier.this.doubleTapOverlayRequested && OverlayNotifier.this.doubleTapOverlay == null) {
                            OverlayNotifier.this.doubleTapOverlay = new DevModeOverlay(OverlayNotifier.this.context, OverlayNotifier.this.windowManager, 83);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void hideDoubleTapOverlay() {
        // Clearing the flag first makes any still-queued creation callback skip its work.
        this.doubleTapOverlayRequested = false;
        // removeOverlay always returns null, so this both detaches the view and clears the field.
        this.doubleTapOverlay = this.removeOverlay(this.doubleTapOverlay);
    }

    @Override
    public final void setDoubleTapOverlayText(final String text) {
        this.setOverlayText(this.doubleTapOverlay, text);
    }

    @Override
    public final void showBandwidthOverlay() {
        // Needs only the bandwidth preference, overlay permission and Android 6.0 or later, not
        // dev mode.
        if (this.features.isEnabled(PreferenceKey.SHOW_BANDWIDTH_OVERLAY) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this.context)) {
            this.bandwidthOverlayRequested = true;
            if (this.bandwidthOverlay == null) {
                this.postOverlayCallback(new Callback<Void>() {
                    @Override
                    public final void callback(final Void ignored) {
                        // Same recheck as the double-tap overlay, so a hideBandwidthOverlay that
                        // runs after the post stops the creation.
                        if (OverlayNotifier.this.bandwidthOverlayRequested && OverlayNotifier.this.bandwidthOverlay == null) {
                            OverlayNotifier.this.bandwidthOverlay = new DevModeOverlay(OverlayNotifier.this.context, OverlayNotifier.this.windowManager, 85);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void hideBandwidthOverlay() {
        this.bandwidthOverlayRequested = false;
        this.bandwidthOverlay = this.removeOverlay(this.bandwidthOverlay);
    }

    @Override
    public final void setBandwidthOverlayText(final String text) {
        this.setOverlayText(this.bandwidthOverlay, text);
    }

    @Override
    public final boolean isScreenOn() {
        // Reads the static state kept by ScreenReceiver; this instance holds no screen state of
        // its own.
        return ScreenReceiver.isScreenOn();
    }

    private void postOverlayCallback(final Callback<Void> callback) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Runs on the main thread, where the overlay views are created.
                    callback.callback(null);
                }
                catch (RuntimeException ex) {
                    OverlayNotifier.log.error("Unable initialize overlay", ex);
                    OverlayNotifier.this.showToast("Unable to initialize overlay: " + ex.getMessage(), 0);
                }
            }
        });
    }

    /** Detaches the overlay, if any; always returns null so callers can clear their field. */
    private DevModeOverlay removeOverlay(final DevModeOverlay devModeOverlay) {
        if (devModeOverlay != null) {
            // The view is removed from the window manager on whatever thread calls hide.
            this.windowManager.removeView(devModeOverlay);
        }
        return null;
    }

    private void setOverlayText(final DevModeOverlay overlay, final String text) {
        // Text sent before the overlay exists, or after it was hidden, is dropped rather than kept
        // for later.
        if (overlay != null && this.mainHandler != null) {
            // Posted because the overlay view is updated on the main thread, after the caller has
            // returned.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    overlay.setText(text);
                }
            });
        }
    }

    @Override
    public final void showToast(final CharSequence charSequence, final int duration) {
        showToastOnContext(this.context, charSequence, duration);
    }

    public static void showToastOnContext(final Context context, final CharSequence charSequence, final int duration) {
        // Builds a fresh main-looper handler on each call, so this static helper works without an
        // OverlayNotifier instance.
        showToastOnHandler(new Handler(context.getMainLooper()), context, charSequence, duration);
    }

    private static void showToastOnHandler(final Handler handler, final Context context, final CharSequence charSequence, final int duration) {
        // On the main thread the toast is shown at once; from any other thread it is posted and
        // appears once the main thread runs it.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(context, charSequence, duration).show();
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                Toast.makeText(context, charSequence, duration).show();
            }
        });
    }

    /** True unless the name ends in "wifi", "wi-fi" or "wi fi", case-insensitively. */
    public static boolean isNotWifi(final String name) {
        // For example "Office WiFi" and "wi-fi" give false, while "WiFi Direct" gives true because
        // the match must sit at the end of the name.
        return !Pattern.compile("(?i)wi[ -]?fi$").matcher(name).find();
    }

    public static void showErrorDialog(final Activity activity, final String title, final String message, final int buttonText, final boolean finishOnClick) {
        // No negative button text is passed, so the dialog has only the one button.
        showDialog(activity, title, message, buttonText, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.cancel();
                // Leaving finishOnClick false only closes the dialog and keeps the activity open.
                if (finishOnClick) {
                    activity.finish();
                }
            }
        });
    }

    public static void showDialog(final Activity activity, final String title, final String message, final int positiveText, final Integer negativeText, final DialogInterface.OnClickListener onClickListener) {
        // Nothing is shown for an activity that is already finishing.
        if (!activity.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setIcon(android.R.drawable.stat_notify_error);
            if (message != null) {
                builder.setMessage(message);
            }
            // Not cancelable, so the back key and outside taps don't dismiss it; the user must
            // press a button.
            builder.setCancelable(false);
            builder.setPositiveButton(positiveText, onClickListener);
            // Both buttons share one listener, which tells them apart by its which argument.
            if (negativeText != null) {
                builder.setNegativeButton(negativeText.intValue(), onClickListener);
            }
            builder.create().show();
        }
    }

    public static Intent getLaunchIntent(final Context context) {
        final Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; that
        // null is passed straight to the caller.
        if (launchIntentForPackage != null) {
            // These flags start the launcher activity in a new task and clear any existing task,
            // so the app opens fresh at its root.
            launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return launchIntentForPackage;
    }

    /** Substitutes the %APPNAME%, %CONNNAME%, %CONNTYPE%, %CARRIER% and %SSID% placeholders. */
    public static String replaceTemplateVariables(String s, Context context) {
        // The map is rebuilt on every call, so the current network, carrier and SSID values are
        // read each time.
        final Map<String, String> map = new HashMap<String, String>();
        map.put("%APPNAME%", CacheUtilities.getApplicationName(context));
        map.put("%CONNNAME%", CacheUtilities.getNetworkName(context));
        map.put("%CONNTYPE%", NetworkUtils.getActiveConnectionType(context).name());
        map.put("%CARRIER%", NetworkUtils.getCarrierName(context));
        map.put("%SSID%", NetworkUtils.getWifiDisplayName(context));
        // Each key replaces all of its occurrences; for example "%APPNAME% on %CONNTYPE%" becomes
        // the app name, " on " and the connection type's enum name. HashMap order is unspecified,
        // so the five substitutions run in no fixed order.
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            s = s.replace(entry.getKey(), entry.getValue());
        }
        return s;
    }

    static {
        // The logger is named by the simple class name and created once, when the class loads.
        log = LoggerProvider.INSTANCE.getLogger(OverlayNotifier.class.getSimpleName());
    }
}
