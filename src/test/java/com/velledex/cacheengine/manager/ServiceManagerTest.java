package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.wifisecurity.OpenWifi;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.StartServiceJob;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Broadcasts reach the manifest's service manager, which handles them or hands them on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
    private final CacheEngineComponent component = (CacheEngineComponent) app.getComponent();
    private final SettingsStore settings = component.getSettingsStore();

    private void broadcast(Intent intent) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        BroadcastHelper.send(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the command; the service manager hands it to its intent service, which runs it. */
    private void command(Intent intent) {
        broadcast(intent);
        runHandedOn();
    }

    private void runHandedOn() {
        Intent start = started(ServiceManagerIntentService.class.getName());
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(ServiceManagerIntentService.class, start).create().get().onHandleIntent(start);
    }

    private Intent started(String service) {
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            if (service.equals(start.getComponent().getClassName())) {
                return start;
            }
        }
        throw new AssertionError(service + " not started");
    }

    private int lastCommand() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("command", -1);
    }

    @Test
    public void bootStartsTheEnabledServiceAndAnUpgradeCopiesTheConfigAgain() {
        settings.putBoolean(PreferenceKey.ENABLED, true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(StartServiceJob.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        started(component.getClientContext().getServiceClass().getName());

        File config = new File(AppDirectories.BIN_DIR + File.separator + "mobo_config_base.yml");
        config.delete();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(config.isFile());
        assertTrue(new File(AppDirectories.BIN_DIR + File.separator + "mobo_config.yml").isFile());
    }

    @Test
    public void shutdownAndBootClearTheGlobalProxy() {
        Settings.Global.putString(app.getContentResolver(), Settings.Global.HTTP_PROXY, "127.0.0.1:8123");
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertNull(Settings.Global.getString(app.getContentResolver(), Settings.Global.HTTP_PROXY));

        Settings.Global.putString(app.getContentResolver(), Settings.Global.HTTP_PROXY, "127.0.0.1:8123");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(Settings.Global.getString(app.getContentResolver(), Settings.Global.HTTP_PROXY));
    }

    @Test
    public void commandsReachTheIntentServiceAndChangeTheState() throws Exception {
        settings.putBoolean(PreferenceKey.ENABLED, true);
        // Safe Web on: nothing but doze or power save keeps the VPN paused
        settings.putBoolean(PreferenceKey.BLACKLIST_ENABLED, true);
        command(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 500));
        started(component.getClientContext().getServiceClass().getName());

        command(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 122));
        assertEquals(113, lastCommand());
        command(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 123));
        assertEquals(114, lastCommand());
        command(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 125));
        assertEquals(113, lastCommand());
        command(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 126));
        assertEquals(114, lastCommand());

        command(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 501));
        assertEquals(112, lastCommand());

        command(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 505)
                .putExtra(PreferenceKey.FCM_TOKEN.getKey(), "token-1"));
        for (int i = 0; i < 100 && !"token-1".equals(settings.getString(PreferenceKey.FCM_TOKEN)); i++) {
            Thread.sleep(20);
        }
        assertEquals("token-1", settings.getString(PreferenceKey.FCM_TOKEN));
    }

    @Test
    public void aNetworkChangeReachesThePauseControllerWhichChecksTheWifiForAPortal() {
        settings.putBoolean(PreferenceKey.ENABLED, true);
        OpenWifi.join(app, "Cafe", "[ESS]");
        shadowOf(Looper.getMainLooper()).idle();
        settings.putBoolean(PreferenceKey.NOTIFY_OPEN_WIFI, true);
        settings.remove(PreferenceKey.BSSID);
        settings.remove(PreferenceKey.SSID);
        // as the VPN service registers it while it runs
        CacheUtilities.registerForServiceManagerActions(component.getFeatureManager(), app, new VpnServiceManager(),
                ServiceManager.log, "test");

        command(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("00:11:22:33:44:55", settings.getString(PreferenceKey.BSSID));
        started(CaptivePortalCheckTaskService.class.getName());
        // a new open network, no portal: the Secure Wi-Fi service decides on a warning
        assertEquals(SystemEventType.CONNECTION_CHANGE.ordinal(),
                started(SecureWifiIntentService.class.getName()).getIntExtra("extraInfo", -1));
    }

    @Test
    public void theCaptivePortalCheckPausesForAPortalAndResumesOnLeavingIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/generate_204") ? 204 : 200, -1);
            ex.close();
        });
        server.start();
        try {
            settings.putBoolean(PreferenceKey.DNS_USE_SAFE_DNS, true);
            OpenWifi.join(app, "Cafe", "[ESS]");
            ServiceManagerState pauseController = component.getServiceManagerState();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            check(base + "/login");
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(notifications).getNotification(1989));
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            assertEquals(CaptivePortalCheckTaskService.class.getName(),
                    shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
            assertEquals(118, lastCommand());
            shadowOf(Looper.getMainLooper()).idle();
            runHandedOn();
            assertTrue(pauseController.isCaptivePortal());

            check(base + "/generate_204");
            assertEquals(119, lastCommand());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(pauseController.isCaptivePortal());
            assertNull(shadowOf(notifications).getNotification(1989));
        } finally {
            server.stop(0);
        }
    }

    private void check(String url) throws Exception {
        new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(MoboConfigInstance.applyYaml(("global:\n  captivePortalChecks:\n    - url: " + url + "\n")
                .getBytes(StandardCharsets.UTF_8)));
        shadowOf(app).clearStartedServices();
        Intent start = new Intent(app, CaptivePortalCheckTaskService.class);
        Robolectric.buildService(CaptivePortalCheckTaskService.class, start).create().get().onHandleIntent(start);
    }
}
