/*
 * Keeps a local proxy checked and enabled from an Android service. onCreate sets up file logging,
 * registers a receiver for connectivity, supplicant and heartbeat broadcasts, builds the
 * controller and schedules a repeating alarm that starts this service again. Each start calls
 * startHeartbeat, which runs a background loop every controller.heartbeatInterval; the loop clears
 * a stale app pause and launches ProxyTestTask. ProxyTestTask fetches a test URL and then enables
 * or disables the proxy. StateListener turns numeric commands into preference writes and
 * controller calls. The "ProxyManagerSvc" preferences are the state that the receiver, loop, task
 * and listener share, and lock guards the heartbeat thread fields.
 */
package com.velledex.cacheengine.manager;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.velledex.cache.CacheService;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;

public class ProxyManager extends Service {

    Logger logger = null;
    /**
     * onBind hands out this messenger's binder; its Handler adds no message handling of its own.
     */
    private Messenger messenger = new Messenger(new Handler());

    private CacheStateReceiver stateReceiver;
    private ProxyController controller;

    /**
     * heartbeatThread and heartbeatRunning are written only inside synchronized (lock) blocks in
     * startHeartbeat and stopHeartbeat.
     */
    private Thread heartbeatThread;
    private final Object lock = new Object();
    private boolean heartbeatRunning = false;

    public ProxyManager() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Every start,
        // including the alarm's keep-alive intents, calls startHeartbeat, which does nothing while
        // a loop is already running.
        super.onStartCommand(intent, flags, startId);
        startHeartbeat();
        return START_STICKY;
    }

    /**
     * Rebuilds a PendingIntent with the same request code (9376) and component that onCreate used,
     * so cancel matches the registered alarm. Intent extras are not part of that match.
     */
    private void stopAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent serviceIntent = new Intent(context, getClass());
        PendingIntent piHeartbeat = PendingIntent.getService(context,
                9376,
                serviceIntent, 0);
        alarmMgr.cancel(piHeartbeat);
        logger.warn("Stopped cache service alarm ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheUtilities.initApplication(getApplication());
        // Logging is configured before the logger is fetched below. The file rolls over at
        // 5*1024*1024 = 5,242,880 bytes, and the number of backups comes from global config.
        de.mindpipe.android.logging.log4j.LogConfigurator builder = new de.mindpipe.android.logging.log4j.LogConfigurator();
        String fileName = CacheUtilities.getLogFileName(this, "proxymanager.log");
        builder.setFileName(fileName);
        builder.setFilePattern("%d{ISO8601} %p %c{1} (%t) - %x%m%n");
        builder.setMaxFileSize(5*1024*1024);
        builder.setImmediateFlush(true);
        builder.setMaxBackupSize(MoboConfigInstance.get().getGlobal().getMaxLogFiles());
        builder.setRootLevel(org.apache.log4j.Level.DEBUG);
        builder.configure();
        logger = LoggerProvider.INSTANCE.getLogger(ProxyManager.class.getSimpleName());
        logger.warn("onCreate");
        // Broadcasts other than CONNECTIVITY_ACTION fall through to super.onReceive. The intent is
        // stored on the StateListener first, so it is set for every action.
        stateReceiver = new CacheStateReceiver(new StateListener()) {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((StateListener) listener).intent = intent;
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    SharedPreferences prefs = context.getSharedPreferences(SVC, Context.MODE_PRIVATE);
                    // The connectivity handling runs only when "useGlobal" is false, which command
                    // 4 sets; a missing key counts as true.
                    boolean global = prefs.getBoolean("useGlobal", true);
                    if (!global) {
                        ConnectivityManager manager = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                        logger.info("Active network: " + activeNetwork);
                        if (activeNetwork != null) {
                            int port = ProxyController.getPort(prefs);
                            boolean running = prefs.getBoolean("proxyEnabled", false);
                            boolean connected = activeNetwork.isConnectedOrConnecting();
                            boolean wifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                            // Only a connected or connecting Wi‑Fi network acts. If "proxyEnabled"
                            // is stored the proxy is re-probed, otherwise it is started on the
                            // stored port.
                            if (wifi && connected) {
                                logger.debug("CF running: " + running);
                                if (running) {
                                    ProxyManager.this.new ProxyTestTask(controller).execute(context);
                                } else {
                                    controller.startProxy(context, port);
                                }
                            }
                        }
                    }
                    // Connectivity broadcasts always return here, so super.onReceive never sees
                    // them.
                    return;
                }

                super.onReceive(context, intent);
            }
        };
        // These three actions are added to the inherited filter before registration, so the
        // receiver gets them from the first broadcast on.
        stateReceiver.intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        stateReceiver.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        stateReceiver.intentFilter.addAction("com.velledex.cacheengine.HEARTBEAT");
        this.registerReceiver(stateReceiver, stateReceiver.intentFilter);

        // The controller is created after registration, and the listener receives it on the next
        // line. A command arriving before that assignment is dropped by the null check in
        // onCommand.
        controller = createController();
        ((StateListener) stateReceiver.listener).controller = controller;

        // repeating keep-alive alarm for this service
        long interval = MoboConfigInstance.get().getGlobal().getProxyManagerAlarmInterval();
        // RTC alarms do not wake the device. The first fires at now + interval and then every
        // interval. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 9376,
        // so the keep-alive extra is current.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent serviceIntent = new Intent(this, getClass());

        // KEEPALIVE command
        serviceIntent.putExtra("command", "cache_service_keep_alive");
        PendingIntent piHeartbeat = PendingIntent.getService(this,
                9376,
                serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmMgr.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + interval, interval, piHeartbeat);

        logger.warn("Started cache service alarm, interval: " + controller.heartbeatInterval);
    }

    /**
     * Unregisters the receiver first so no new commands arrive, then stops the heartbeat (which
     * also cancels the alarm), cancels the alarm again and disables the proxy, ignoring the
     * result.
     */
    public void onDestroy() {
        logger.warn("onDestroy");
        super.onDestroy();
        CacheUtilities.safeUnregisterReceiver(this, stateReceiver);
        stopHeartbeat();
        stopAlarm(this);
        controller.disableProxy(this, new Callback() {
            @Override
            public void callback(Object result) {
            }
        });
    }

    public void onLowMemory() {
        logger.warn("onLowMemory");
        super.onLowMemory();
    }

    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Subclasses can override this to supply another controller. The default reads its settings
     * from the SVC preferences.
     */
    protected ProxyController createController() {
        ProxyController controller = new DefaultProxyController(SVC);
        return controller;
    }

    /**
     * Name of the SharedPreferences file shared by the receiver, heartbeat loop, ProxyTestTask and
     * StateListener.
     */
    public static final String SVC = "ProxyManagerSvc";

    /**
     * A non-static inner task, so its callbacks can reach this service's startHeartbeat,
     * stopHeartbeat and preferences.
     */
    final class ProxyTestTask extends AsyncTask<Context, Void, Void> {

        private final ProxyController controller;

        public ProxyTestTask(ProxyController controller) {
            this.controller = controller;
        }

        @Override
        protected Void doInBackground(Context... params) {
            final Context context = params[0];
            SharedPreferences prefs = context.getSharedPreferences(SVC, Context.MODE_PRIVATE);
            String url = controller.getTestUrl(prefs);
            boolean proxyAlive = prefs.getBoolean("proxyAlive", false);
            boolean test = false;
            HttpURLConnection conn = null;
            try {
                try {
                    URL addr = new URL(url);
                    // Connect and read timeouts both equal heartbeatInterval, so a probe is
                    // bounded by one heartbeat per phase.
                    conn = HttpUtils.openConnection(addr,
                            (int) controller.heartbeatInterval, (int) controller.heartbeatInterval);
                    if (logger.isDebugEnabled())
                        logger.debug("TestProxy URL: " + url);
                    // For status codes of 400 or above, getInputStream throws and lands in the
                    // IOException handler. The else branch sees other non-200 codes.
                    conn.getInputStream();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        test = HttpUtils.isValidResponse(conn);
                    } else {
                        logger.error("Error getting URL = " + url + " Response Code = "
                                + conn.getResponseMessage());

                    }
                } catch (IOException e) {
                    logger.warn("ERROR " + url, e);
                }
                if (logger.isDebugEnabled())
                    logger.debug("proxyAlive: " + proxyAlive + " proxyTest: " + test);
                // A successful probe acts only when it flips the stored "proxyAlive" from false to
                // true. Every failed probe stores false and disables again. For example, stored
                // true and test true does nothing, while stored true and test false disables.
                if (!test || proxyAlive != test) {
                    prefs.edit().putBoolean("proxyAlive", test).commit();
                    if (test) {
                        logger.warn("PROXY is alive, Reenabling proxy...");
                        controller.enableProxy(context,
                                ProxyController.getPort(prefs), prefs.getString("exclusions", null), new Callback() {
                                    @Override
                                    public void callback(Object result) {
                                        if ((Boolean) result) {
                                            // startHeartbeat is a no-op if the loop is already
                                            // running, so this only revives a stopped heartbeat.
                                            startHeartbeat();
                                        }
                                    }
                                });
                    } else {
                        logger.error(controller.getProxyInfo(context));

                        controller.disableProxy(context, new Callback() {
                                    @Override
                                    public void callback(Object result) {
                                        if ((Boolean) result) {
                                            // Reads the service's own preferences, not the task's.
                                            // heartbeatCount is reset to 3 only by startHeartbeat,
                                            // and successful probes do not restore it. After a
                                            // start, the first failed disable-success makes it 2
                                            // and the loop keeps going; the second makes it 1 and
                                            // the heartbeat stops.
                                            SharedPreferences prefs = getSharedPreferences(SVC, Context.MODE_PRIVATE);
                                            int count = prefs.getInt("heartbeatCount", 0) - 1;
                                            logger.warn("heartbeat count:" + count);
                                            prefs.edit().putInt("heartbeatCount", count).commit();
                                            if (count <= 1) {
                                                stopHeartbeat();
                                            }
                                        }
                                        // Command 502 is sent whether or not the disable
                                        // succeeded.
                                        ServiceManager.sendCommandWithCode(context, 502);
                                    }
                                }
                        );
                    }
                }
            } finally {
                if (conn != null) {
                    // Releases the connection on every path, including the IOException path.
                    conn.disconnect();
                }
            }
            return null;
        }
    }

    final void startHeartbeat() {
        logger.warn("startHeartbeat");
        // Holding the lock makes the check-and-start atomic, so concurrent calls create at most
        // one running loop.
        synchronized (lock) {
            if (!heartbeatRunning) {
                SharedPreferences prefs = getSharedPreferences(SVC, Context.MODE_PRIVATE);
                prefs.edit().putInt("heartbeatCount", 3).commit();
                if (heartbeatThread != null) {
                    logger.warn("starting heartbeat thread, current state: " + heartbeatThread.getState());
                } else {
                    logger.warn("heartbeat thread is null");
                }
                heartbeatRunning = true;
                heartbeatThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // stopHeartbeat clears this flag and interrupts the sleep, so the loop
                        // exits at its next check.
                        while (heartbeatRunning) {
                            logger.debug("onHeartbeat");
                            // The interval is re-read each pass, so screen commands 30 and 31 take
                            // effect at the next sleep.
                            long interval = controller.heartbeatInterval;
                            final Context context = getApplicationContext();
                            boolean restart = false;
                            SharedPreferences prefs = context.getSharedPreferences(SVC, Context.MODE_PRIVATE);
                            long now = System.currentTimeMillis();
                            long last = prefs.getLong("lastHeartbeat", 0L);
                            // lastHeartbeat is written before the comparison, so even an ignored
                            // pass moves it forward. On the first run ever, last is 0, so the gap
                            // is never below the interval.
                            prefs.edit().putLong("lastHeartbeat", now).commit();

                            String pausedApp = prefs.getString(PreferenceKey.PAUSE_APP.key(), null);
                            boolean incompatibleAppInstalled = prefs.getBoolean("incompatible_app_installed", false);
                            // This branch only skips the paused-app check. The probe below still
                            // runs when nothing is paused and no incompatible app is flagged.
                            if ((now - last) < controller.heartbeatInterval) {
                                // a second heartbeat within one interval is discarded
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Double heartbeat, ignoring");
                                }
                            } else if (pausedApp != null) {
                                // resume once the pausing app is no longer in the foreground
                                try {
                                    // On Lollipop and later without system permissions this
                                    // throws, so the pause stays in place and is only logged.
                                    String foregroundApp = getForegroundApp(context);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Paused for: " + pausedApp + ", foreground: " + foregroundApp);
                                    }
                                    if (!pausedApp.equals(foregroundApp)) {
                                        logger.warn("Pausing app no longer foreground: " + pausedApp);
                                        prefs.edit().remove(PreferenceKey.PAUSE_APP.key()).commit();
                                        pausedApp = null;
                                        restart = true;
                                    }
                                } catch (AgentNotFoundException e) {
                                    logger.error("Unable to resume after pausing app: " + e.getMessage());
                                }
                            }

                            // After a resume, pausedApp is already null, so the probe below runs
                            // in the same pass.
                            if (restart) {
                                ProxyController.resume(context);
                            }
                            if ((pausedApp == null)
                                    && !incompatibleAppInstalled) {
                                new ProxyTestTask(controller).execute(context);
                            }
                            try {
                                // An interrupt ends the wait early. The loop then re-checks
                                // heartbeatRunning and continues if it is still true.
                                Thread.sleep(interval);
                            } catch (InterruptedException e) {
                                logger.warn("heartbeat thread interrupted.");
                            }
                        }
                    }
                });
                heartbeatThread.start();
            }
        }
    }

    final void stopHeartbeat() {
        logger.warn("stopping heartbeat thread");
        // Cancels the keep-alive alarm before stopping the loop. It waits up to heartbeatInterval
        // ms for the thread, then drops the reference even if the thread is still alive, so a
        // later start creates a fresh thread.
        stopAlarm(getApplicationContext());
        synchronized (lock) {
            heartbeatRunning = false;
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
                try {
                    heartbeatThread.join(controller.heartbeatInterval);
                    if (heartbeatThread.isAlive()) {
                        logger.error("heartbeatThread still alive");
                    }
                } catch (InterruptedException e) {
                    logger.warn("InterruptedException ", e);
                } finally {
                    heartbeatThread = null;
                }
            }
        }
    }

    /**
     * Receives numeric commands from CacheStateReceiver. The receiver sets intent before dispatch,
     * and onCreate sets controller after construction.
     */
    final class StateListener implements CommandListener {

        Intent intent;
        ProxyController controller;

        @Override
        public void onStateChanged(Context context, int state) {

        }

        @Override
        public void onCommand(final Context context, int command, int value, String data) {
            logger.warn("onCommand: command={}", command);
            if (controller == null) {
                logger.error("ProxyController not configured! ProxyManager.StateListener ignoring command="
                        + command);
                return;
            }
            final SharedPreferences prefs = context.getSharedPreferences(SVC, Context.MODE_PRIVATE);
            // One editor gathers the switch's plain writes and commits once at the end. Writes
            // made inside callbacks use their own editors.
            SharedPreferences.Editor edit = prefs.edit();
            switch (command) {

                // Port and exclusions are committed right away so that ProxyTestTask, when
                // re-enabling, reads the new values. The probe is skipped while an app pause is
                // stored, but the heartbeat starts either way.
                case 504:
                    logger.debug("PROXY_ENABLE");
                    edit.putInt("port", value);
                    edit.putString("exclusions", data);
                    edit.commit();
                    if (!prefs.contains(PreferenceKey.PAUSE_APP.key())) {
                        new ProxyTestTask(controller).execute(context);
                    }
                    startHeartbeat();
                    break;
                case 2:
                    logger.debug("PROXY_DISABLE");
                    // The heartbeat stops only when the controller reports a successful disable.
                    controller.disableProxy(context, new Callback() {
                                @Override
                                public void callback(Object object) {
                                    if ((Boolean) object) {
                                        stopHeartbeat();
                                    }
                                }
                            }

                    );
                    break;
                case 3:
                    logger.warn("PROXY_PAUSE");
                    // The pausing app (data) is recorded only after a successful pause. The
                    // heartbeat loop later clears it once that app leaves the foreground.
                    controller.pauseProxy(context, ProxyController.getPort(prefs), new Callback() {
                        @Override
                        public void callback(Object result) {
                            if ((Boolean) result) {
                                prefs.edit().putString(PreferenceKey.PAUSE_APP.key(), data).commit();
                            } else {
                                logger.error("Can't unset proxy");
                            }
                        }
                    });
                    break;
                case 119:
                    logger.warn("CAPTIVE_PORTAL_LOGGED_IN");
                    // Clears the app pause without calling resume; the next heartbeat pass probes
                    // as usual.
                    edit.remove(PreferenceKey.PAUSE_APP.key());
                    break;
                case 40:
                    logger.warn("Pausing proxy, incompatible app installed: " + data);
                    // The flag stored on success stops the heartbeat loop from launching probes.
                    controller.pauseProxy(context, ProxyController.getPort(prefs), new Callback() {
                        @Override
                        public void callback(Object result) {
                            if ((Boolean) result) {
                                prefs.edit().putBoolean("incompatible_app_installed", true).commit();
                            } else {
                                logger.error("Can't unset proxy");
                            }
                        }
                    });
                    break;
                case 41:
                    logger.warn("Incompatible app uninstalled: " + data);
                    boolean found = false;
                    PackageManager packageMgr = context.getPackageManager();
                    List<PackageInfo> allApps = packageMgr.getInstalledPackages(
                            PackageManager.GET_META_DATA);
                    // Stops at the first installed package that CacheService.isExcludedFromVpn
                    // flags. The flag is cleared only if none match, and an empty package list
                    // clears it.
                    for (PackageInfo pk : allApps) {
                        if (CacheService.isExcludedFromVpn(pk.packageName)) {
                            logger.warn("Incompatible app still installed: " + pk.packageName);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        logger.warn("No more incompatible apps installed");
                        edit.remove("incompatible_app_installed");
                    }
                    break;
                case 42:
                    logger.warn("Clearing incompatible apps installed");
                    edit.remove("incompatible_app_installed");
                    break;
                case 116:
                    logger.warn("f/g app: app=" + data);
                    // Records a pausing app without pausing the proxy. The heartbeat loop then
                    // skips probes until that app leaves the foreground.
                    edit.putString(PreferenceKey.PAUSE_APP.key(), data);
                    break;
                case 5:
                    logger.warn("Using global proxy");
                    // useGlobal decides whether the connectivity handler in onCreate reacts to
                    // Wi‑Fi changes.
                    edit.putBoolean("useGlobal", true);
                    break;
                case 4:
                    logger.warn("Using apn proxy");
                    edit.putBoolean("useGlobal", false);
                    break;
                case 30:
                    // The guards make a repeated same-state command a no-op. heartbeatInterval
                    // also sets the probe timeouts and the join limit in stopHeartbeat.
                    if (!controller.screenOn) {
                        controller.screenOn = true;
                        controller.heartbeatInterval = ProxyController.SCREEN_ON_INTERVAL;
                        logger.debug("The screen is ON ");
                    }
                    break;
                case 31:
                    if (controller.screenOn) {
                        controller.screenOn = false;
                        controller.heartbeatInterval = ProxyController.SCREEN_OFF_INTERVAL;
                        logger.debug("The screen is OFF ");
                    }
                    break;
                default:
                    break;
            }
            edit.commit();
        }
    }

    public static String getForegroundApp(Context context) throws AgentNotFoundException {
        // On SDK 21 and above, the foreground app is reported only with system permissions;
        // otherwise this throws. Below that, it uses the base activity of the first running task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !CacheUtilities.hasSystemPermissions(context)) {
            throw new AgentNotFoundException("Unable to see f/g app");
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

        return foregroundTaskInfo.baseActivity.getPackageName();
    }
}
