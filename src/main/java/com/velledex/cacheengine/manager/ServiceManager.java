/*
 * Receives system and app broadcasts, handles a few of them directly and passes the rest to
 * ServiceManagerIntentService, and offers static helpers that post command broadcasts and
 * notifications. onReceive first injects the fields from the application component, then
 * dispatches on the action. Re-enable, package upgrade, boot, user present, shutdown, location
 * provider changes and command codes 119 and 117 are handled inline; everything else is wrapped as
 * the "nestedIntent" extra of a start intent for the intent service. The boot and upgrade paths
 * both end in restartIfEnabled, which reads ENABLED and DISABLED_EXCESSIVE_RESTARTS from
 * SettingsStore and starts the service through ServiceManagerState. The static userPresentPending
 * flag links a multi-user boot to a later USER_PRESENT broadcast.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Parcelable;
import android.os.UserManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.managementconsole.MmcClient;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.tasks.CleanupTask;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.DataCompressionProxyForwardingAlternateConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.ProxyServerHandler;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.DataListener;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.text.StringUtils;
import com.velledex.util.OverlayNotifier;
import com.velledex.util.ServiceStarter;
import com.velledex.util.StartServiceJob;

import java.io.File;
import java.nio.charset.Charset;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Abstract, so a concrete subclass is what receives the broadcasts; the injected fields stay null
 * until onReceive has run the component injection.
 */
public abstract class ServiceManager extends BroadcastReceiver {
    protected static final Logger log = LoggerProvider.INSTANCE.getLogger(ServiceManager.class.getSimpleName());
    private static final Charset utf8Charset = Charset.forName("UTF-8");


    @Inject
    protected ConnectionPolicy connectionMonitor;
    @Inject
    protected AutoSecureController proxyManager;
    @Inject
    protected SettingsStore prefs;
    @Inject
    protected CaptivePortalState wifiHelper;
    @Inject
    protected AutoReenabler autoReenabler;
    @Inject
    protected PauseListener pauseListener;
    @Inject
    protected NetworkInfoProvider connectionInfoProvider;
    @Inject
    protected CaptivePortalState proxyStateManager;
    @Inject
    protected ProxyServerHandler proxyServerHandler;
    @Inject
    protected NetworkInfo2 networkInfo2;
    @Inject
    protected ClientContext clientContext;
    @Inject
    protected ServiceManagerState serviceManagerState;
    @Inject
    protected StateHolder stateHolder;
    @Inject
    protected CleanupTask cleanupTask;
    @Inject
    protected CacheCleaner cacheCleaner;
    @Inject
    protected EventBus eventBus;
    @Inject
    protected PlatformRestrictions serviceIntentHelper;
    @Inject
    protected DataListener locationHelper;
    @Inject
    protected FeatureManager featureManager;
    @Inject
    public NetworkMonitor networkMonitor;
    @Inject
    protected MmcClient mmcClient;
    protected boolean reconnectPending = false;
    /**
     * Set only on a multi-user boot and cleared after the next USER_PRESENT restart. It is a
     * static field, so it carries over to a USER_PRESENT broadcast received by any instance in
     * the same process.
     */
    protected static boolean userPresentPending = false;




    /**
     * Maps the flag to a command code: true sends 5 and false sends 4, using the same
     * ACTION_COMMAND action as the other send helpers.
     */
    public static void sendNetworkCommand(Context context, boolean on) {
        BroadcastHelper.send(context, (new Intent("com.velledex.cacheengine.ACTION_COMMAND")).putExtra("command", on ? 5 : 4));
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
        // Defaults to -1 when the intent has no command, which matches neither 119 nor 117, so
        // such an ACTION_COMMAND intent is forwarded to the intent service, which reads the same
        // extra with a default of 500.
        int serviceCommand = receivedIntent.getIntExtra("command", -1);


        final String action = receivedIntent.getAction();
        log.debug("SvcMgr: Received action " + action);
        if ("com.velledex.cacheengine.AUTOREENABLE".equals(action)) {
            autoReenabler.reenable();
            return;
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            handlePackageUpgrade(context);
            return;
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            handleBoot(context);
            return;
        } else if ("android.intent.action.USER_PRESENT".equals(action)) {
            log.warn("User present");
            // Only a boot with two or more users sets the flag, so an ordinary unlock does nothing
            // here; clearing it after the restart keeps later unlocks from restarting again.
            if (userPresentPending) {
                restartIfEnabled(context);
                userPresentPending = false;
            }
            return;
        } else if ("android.intent.action.ACTION_SHUTDOWN".equals(action)) {
            log.warn("Device shutdown, disabling proxy");
            // Shutdown only disables the proxy; no restart or cleanup follows.
            proxyManager.disableProxy();
            return;
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
           // Only the GPS provider is checked, so enabling any other provider on its own triggers
           // no permission prompt.
           LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gpsEnabled) {
                // The GPS provider is enabled, so check all runtime permissions
                CacheUtilities.promptPermissions(context, locationHelper.listKeys(), prefs);
            }
            return;
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && serviceCommand == 119) {
            log.warn("CAPTIVE_PORTAL_LOGGED_IN");
            serviceManagerState.setForwardingPaused(false);
            pauseApp();
            // see if we're still on wifi (not using cellular)
            final ConnectionType activeType = connectionMonitor.getActiveType();
            if (activeType.equals(ConnectionType.WIFI)) {
                reconfigureProxyForwarding(context);
            }

        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && serviceCommand == 117) {
            pauseApp();
        } else {

            // Every action not matched above, including ACTION_COMMAND with any code other than
            // 119 or 117, goes here; the original intent travels as the "nestedIntent" parcelable
            // extra, which ServiceManagerIntentService unwraps before dispatching.
            Intent startIntent = new Intent(context, ServiceManagerIntentService.class);

            startIntent.putExtra("nestedIntent", receivedIntent);
            ServiceStarter.start(context, startIntent, this.serviceIntentHelper);
        }
    }
    /**
     * Undoes the PAUSE_APP value that command 116 stores in the intent service, then raises
     * APPS_CHANGED asynchronously so listeners pick up the change.
     */
    private void pauseApp() {
        prefs.reset(PreferenceKey.PAUSE_APP);
        serviceManagerState.onSystemEventAsync(SystemEventType.APPS_CHANGED);
    }

    /**
     * Does nothing unless ENABLED or DISABLED_EXCESSIVE_RESTARTS is true. Otherwise it passes the
     * current connection type and security, network name and address, the stored region, several
     * prefs and three forwarding configs wrapped from the global config to calculateConfig. Only a
     * result with forwarding enabled and SSL raises CONNECTION_CHANGE, synchronously; any other
     * result is only logged.
     */
    protected void reconfigureProxyForwarding(final Context context) {
        boolean serviceRunning = prefs.getBoolean(PreferenceKey.ENABLED);
        boolean proxyEnabled = prefs.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS);
        if (serviceRunning || proxyEnabled) {

            ConnectionTypeInfo connectionInfo = connectionInfoProvider.getCurrentNetwork();

            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

            DataCompressionProxyForwardingConfig dcpForwardingConfig = new DataCompressionProxyForwardingConfig(globalConfig.getDcpForwarding());
            DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternateConfig = new DataCompressionProxyForwardingAlternateConfig(globalConfig.getDcpForwardingAlternate());
            WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardConfig = new WifiPrivacyOnlyProxyForwardingConfig(globalConfig.getWifiPrivacyForwardingConfig());

            // recompute DCP forwarding config
            DataCompressionProxyForwardingConfig config = globalConfig.calculateConfig(connectionInfo.getConnectionType(),
                    connectionInfo.isSecure(),
                    connectionInfo.getSecurityType(),
                    networkInfo2.getNetworkName(),
                    networkInfo2.getNetworkAddress(),
                    true,
                    com.velledex.settings.ServerRegion.fromString(prefs.getString(PreferenceKey.DCP_SERVER_REGION)),
                    true,
                    prefs.getBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION),
                    dcpForwardingConfig,
                    dcpForwardingAlternateConfig,
                    wifiPrivacyForwardConfig,
                    prefs.getString(PreferenceKey.WIFI_NETWORKS_TO_SECURE),
                    networkInfo2.getKnownNetworks(),
                    prefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS),
                    prefs.getBoolean(PreferenceKey.PLACE_SHIFTING));

            if (config.isEnableForwarding() && config.isUseSSL()) {
                serviceManagerState.onSystemEventSync(SystemEventType.CONNECTION_CHANGE);
                return;
            }
            log.info("dcp configuration does not have enable forwarding and does not use SSL.");
        }
    }


    /**
     * Order: the proxy is disabled and command 503 broadcast, the heartbeat alarm is cancelled,
     * config assets are re-copied, old prefs are removed, then the service is restarted.
     * pauseListener.onReady and onError bracket this work.
     */
    protected void handlePackageUpgrade(Context context) {
        proxyManager.disableProxy();
        sendCommandWithCode(context, 503);
        pauseListener.onReady();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent heartbeatIntent = new Intent("com.velledex.cacheengine.HEARTBEAT");
        heartbeatIntent.setComponent(new ComponentName(context, ServiceManager.class.getName()));
        // The cancel matches only a scheduled PendingIntent with an equal intent (this action and
        // this receiver's component) and request code 3; FLAG_CANCEL_CURRENT also drops any
        // existing matching PendingIntent before this one is created.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, heartbeatIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmMgr.cancel(pendingIntent);

        log.warn("Package upgraded");
        final String BIN_DIR = AppDirectories.BIN_DIR.toString();

        // ensure that the config file is copied over, overwriting any previous config file if necessary
        Resources resources = context.getResources();
        String ymlDestFilename = BIN_DIR + File.separator + "mobo_config_base.yml";
        // The trailing true is the overwrite flag, so the upgrade replaces the base config already
        // present in BIN_DIR.
        CacheUtilities.moveAssetToDirectory(resources, "mobo_config_base.yml", ymlDestFilename, true);

        // copy over the embedded fallback yml file
        ymlDestFilename = BIN_DIR + File.separator + "mobo_config.yml";
        // The asset name comes from a stored preference, so which fallback file gets copied
        // depends on the value already saved.
        String ymlAssetFilename = prefs.getString(PreferenceKey.EMBEDDED_YML_FILENAME);
        CacheUtilities.moveAssetToDirectory(resources, ymlAssetFilename, ymlDestFilename, true);

        CacheUtilities.setWifiPrivacyInterstitialPageIcon(context, true);

        // look for deprecated settings needing removal
        migrateDeprecatedPrefs();

        // Runs only after the config files and prefs have been updated, so any restart happens
        // with them in place.
        restartIfEnabled(context);

        pauseListener.onError();
    }

    /**
     * Removes known old shared prefs that are no longer used.
     */
    protected final void migrateDeprecatedPrefs() {
        // removeIfExists returns true only when the key was present, so each warning appears at
        // most once per key and later runs just repeat the checks.
        if (prefs.removeIfExists(PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING)) {
            log.warn("Removed deprecated shared pref: " + PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING);
        }
        if (prefs.removeIfExists(PreferenceKey.DEPRECATED_BYAPP)) {
            log.warn("Removed deprecated shared pref: " + PreferenceKey.DEPRECATED_BYAPP);
        }
        if (prefs.removeIfExists(PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY)) {
            log.warn("Removed deprecated shared pref: " + PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY);
        }
    }

    /**
     * Forces ENABLED on before raising LICENSES_CHANGE, so handlers of that event see the service
     * as enabled. The parameter named eventBus is the ServiceManagerState.
     */
    public static void onLicensesChanged(SettingsStore prefs, ServiceManagerState eventBus) {
        if (!prefs.getBoolean(PreferenceKey.ENABLED)) {
            prefs.putBoolean(PreferenceKey.ENABLED, true);
        }
        eventBus.onSystemEventAsync(SystemEventType.LICENSES_CHANGE);
    }

    /**
     * The proxy is disabled before any restart, and the API level chooses the restart path: below
     * JELLY_BEAN_MR1 it restarts directly, from there on the user count decides.
     * pauseListener.onError, the cleanup task and the cache cleaner run on every boot, whether or
     * not a restart happened.
     */
    protected void handleBoot(Context context) {
        log.warn("Device boot, disabling proxy");
        proxyManager.disableProxy();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            restartIfEnabled(context);
        } else {
            handleBootMultiUser(context);
        }
        pauseListener.onError();
        cleanupTask.execute();
        cacheCleaner.clean();

    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void handleBootMultiUser(Context context) {
        try {
            UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // With one user the restart happens now. With two or more it waits for the next
            // USER_PRESENT, which onReceive detects through the static flag; for example, two
            // users means the flag is set and nothing starts until unlock.
            if (users.getUserCount() < 2) {
                restartIfEnabled(context);
            } else {
                userPresentPending = true;
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from the user query falls back to restarting immediately, as on
            // a single-user device.
            log.error("Can't check multiuser", e);
            restartIfEnabled(context);
        }
    }

    /**
     * On Android O and newer, queues the service start through JobScheduler.
     */
    private static void scheduleStartService(Context context) {
        // Below O this does nothing, but restartIfEnabled also calls
        // serviceManagerState.startService directly, so a start is still attempted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName serviceName = new ComponentName(context, StartServiceJob.class);
            // The job id is fixed at 0, so scheduling again replaces a pending job with that id
            // instead of adding a second one; the only constraint is any network.
            JobInfo job = new JobInfo.Builder(0, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(job);
        }
    }



    /**
     * Clears DISABLED_EXCESSIVE_RESTARTS whenever it is set, so a boot or upgrade lifts that lock
     * even if the service then stays off. A start happens only when ENABLED reads true; if that
     * true was returned without a stored key, the key is written so later reads no longer rely on
     * it being absent.
     */
    protected final void restartIfEnabled(Context context) {
        if (prefs.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)) {
            log.warn("Re-enabling after disabled for excessive restarts");
            prefs.putBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, false);
        }
        if (prefs.getBoolean(PreferenceKey.ENABLED)) {
            if (!prefs.contains(PreferenceKey.ENABLED)) {
                prefs.putBoolean(PreferenceKey.ENABLED, true);
            }
            log.error("onBoot: startService");
            // On O and newer both the job and the direct start are issued for one restart.
            scheduleStartService(context);
            serviceManagerState.startService();
        }
    }

    /*
     * Helper methods
     */

    public static void sendCommandWithCode(Context context, int code) {
        // The code goes into the "command" extra that onReceive and the intent service switch on;
        // the package upgrade path, for example, sends 503.
        BroadcastHelper.send(context, (new Intent("com.velledex.cacheengine.ACTION_COMMAND"))
                .putExtra("command", code));
    }

    public static void sendCommandWithExtra(Context context, int code, String extraName, String extra) {
        BroadcastHelper.send(context, (new Intent("com.velledex.cacheengine.ACTION_COMMAND"))
                .putExtra("command", code)
                .putExtra(extraName, extra));
    }

    public static void sendCommandWithKey(Context context, String value) {
        // The value argument is used as the extra key, always paired with the int 511 and sent as
        // command 113, so the receiving side must look up the same key the caller passed.
        BroadcastHelper.send(context, (new Intent("com.velledex.cacheengine.ACTION_COMMAND"))
                .putExtra("command", 113)
                .putExtra(value, 511));
    }

    public static void sendParcelableCommand(Context context, String extraKey, Parcelable p) {
        // Sends command 516. For that code the intent service reads only the "networkInfo" extra,
        // so a parcelable stored under any other key is ignored and it queries the active network
        // instead.
        BroadcastHelper.send(context, (new Intent("com.velledex.cacheengine.ACTION_COMMAND"))
                .putExtra("command", 516)
                .putExtra(extraKey, p));
    }

    /*
     * Notification helpers
     */

    public static void showBroadcastNotification(Context context, String title, String tickTitle, int id, Intent intent, SettingsStore prefs) {
        // If Notifications GUI setting is disabled don't show any notifications
        if (prefs.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW)) {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Null title or text become empty strings before reaching the builder.
            title = StringUtils.orDefault(title, "");
            tickTitle = StringUtils.orDefault(tickTitle, "");


            // Here the id argument only sets the small icon; the notification is always posted as
            // id 1, so each call replaces the previous notification posted by this method.
            final androidx.core.app.NotificationCompat.Builder contentIntent = OverlayNotifier.createNotificationBuilder(context)
                    .setContentTitle(title)
                    .setContentText(tickTitle)
                    .setSmallIcon(id);

            // Request code 0 with FLAG_UPDATE_CURRENT means an equal intent reuses the existing
            // PendingIntent, with its extras replaced by this intent's.
            PendingIntent notificationIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentIntent.setContentIntent(notificationIntent);
            Notification noti = null;
            // Both branches build the same way; the only version-dependent step is the black
            // colour set on LOLLIPOP and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    contentIntent.setColor(Color.BLACK);
                noti = contentIntent.build();
            } else {
                noti = contentIntent.build();
            }
            mNotifyMgr.notify(1, noti);
        }
    }

    /**
     * Unlike showBroadcastNotification, the caller chooses both the notification id and the icon,
     * and a tap launches an activity instead of sending a broadcast; posting with an id already
     * showing replaces that notification, and cancelNotification removes it.
     */
    @SuppressLint("NewApi")
    public static void showActivityNotification(Context context, int id, String title, String tickTitle, int icon, Intent intent, SettingsStore prefs) {
        // If Notifications GUI setting is disabled don't show any notifications
        if (prefs.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW)) {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            title = StringUtils.orDefault(title, "");
            tickTitle = StringUtils.orDefault(tickTitle, "");


            final androidx.core.app.NotificationCompat.Builder contentIntent = OverlayNotifier.createNotificationBuilder(context)
                    .setContentTitle(title)
                    .setContentText(tickTitle)
                    .setSmallIcon(icon);

            PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentIntent.setContentIntent(notificationIntent);
            Notification noti = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    contentIntent.setColor(Color.BLACK);
                noti = contentIntent.build();
            } else {
                noti = contentIntent.build();
            }
            mNotifyMgr.notify(id, noti);
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(id);
    }



    private static boolean paused = false;

    public static void clearPausedFlag() {
        paused = false;
    }

    public static boolean isPaused() {
        return paused;
    }

    /*
     * Sends the given message as a log string command
     */
    public static void sendLogString(Context context, String string) {
        // Command 115 carries the text under the "string" extra key.
        String key = "string";
        ServiceManager.sendCommandWithExtra(context, 115, key, string);
    }

    public static void handleResourceException(Context context, Exception e) {
        // Matching is by substring: a null message returns here, only messages containing "EMFILE"
        // or "Cursor window allocation" are forwarded as log commands, and all other exceptions
        // are dropped.
        if (e.getMessage() == null) return;
        if (e.getMessage().contains("EMFILE")) {  // 24 EMFILE Too many open files
            sendLogString(context, e.getMessage());
        } else if (e.getMessage().contains("Cursor window allocation")) { // Cursor window allocation error
            sendLogString(context, e.getMessage());
        }
    }

}
