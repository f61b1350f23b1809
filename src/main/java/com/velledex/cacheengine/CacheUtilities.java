/*
 * Static helpers for the cache engine's Android host process. The main entry is initApplication,
 * which runs under a lock and builds one CacheEngineModule per process. That first run picks the
 * SharedPreferences file, sets directory system properties and AppDirectories through
 * setMoboPaths, and makes sure the YAML config exists by copying assets with moveAssetToDirectory.
 * It then configures file logging and the log level, records the app version, and caches the
 * module in a static field. The remaining methods are mostly independent helpers for permission
 * checks and prompts, broadcast receiver registration, DNS lookup, a phone status report and
 * package info. They share static state such as the class logger, which is only assigned during
 * that first initApplication run, so helpers that log through it need initialization to have
 * happened.
 */
package com.velledex.cacheengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheService;
import com.velledex.cache.PrHelper;
import com.velledex.cache.TelephonyManager2;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.cacheengine.manager.ConnectionSettingsApplier;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.permissions.PermissionCallback;
import com.velledex.cacheengine.permissions.PermissionCallbackAdapter;
import com.velledex.cacheengine.permissions.PermissionChecker;
import com.velledex.cacheengine.permissions.PermissionManager;
import com.velledex.cacheengine.permissions.PermissionPromptFactory;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.permissions.PermissionRequestIds;
import com.velledex.cacheengine.permissions.PermissionRequestLauncher;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.connector.StaticConfigProvider;
import com.velledex.core.io.PcapUtils;
import com.velledex.logging.LogLevel;
import com.velledex.proxy.StaticResource;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.settings.DataListener;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.Version;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.IntentParser;
import com.velledex.util.NetworkUtils;
import com.velledex.util.ServiceStarter;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains utility functions for cacheengine.
 *
 */
public class CacheUtilities {
    /**
     * The path of mobo_config.yml in the runtime directory.
     */
    public static String g_yamlPath;

    /**
     * Name of the private preferences file that initApplication opens. If it is set to null before
     * the first initApplication call, the default shared preferences are used instead. It is
     * public and non-final, so changing it after the module is built has no effect on that module.
     */
    public static String MOBOLIZE_SHAREDPREFS_FILENAME = "mobo_prefs";
    /**
     * Monitor held for the whole of initApplication, so two threads calling at the same time
     * cannot both see module as null and build two modules.
     */
    private static final Object syncInit = new Object();
    /**
     * Stored exactly as given by setOverridePhoneNumber and returned by getOverridePhoneNumber,
     * with no validation. It stays null until set.
     */
    public static String overridePhoneNumber;

    /**
     * Activity class handed out by getPermissionRequestActivityClass. It defaults to
     * PermissionRequestActivity and can be swapped through the setter.
     */
    private static Class<?> permissionRequestActivityClass = PermissionRequestActivity.class;
    /**
     * Stays null until setDomainBlacklistDialogActivityClass is called, so callers of the getter
     * must handle null.
     */
    private static Class<?> domainBlacklistDialogActivityClass;

    public static final int TRAFFIC_TAG = 0;

    /**
     * Assigned only inside the first-time branch of initApplication. checkedGetScanResults logs
     * through it, so that method needs initApplication to have run first.
     */
    private static Logger logger;

    private static final boolean CONNJOB_SCHEDULER_ENABLED = false;

    /**
     * Filled in by setWifiPrivacyInterstitialPageIcon with the destination file path of the copied
     * icon inside the runtime directory.
     */
    private static String SECURE_WIFI_ICON_URL = null;

    /**
     * File names resolved by installSecondaryDexes and setWifiPrivacyInterstitialPageIcon.
     * LIBS_DIR is appended to the app's data directory, and the icon name serves both as the asset
     * name and as the destination file name.
     */
    private static final String LIBS_DIR = "libs";
    private static final String ODB_DEXJAR_NAME = "odb-dex.jar";
    private static final String GUAVA_DEXJAR_NAME = "guava-18.0-dex.jar";
    private static final String WIFI_PRIVACY_ICON_NAME = "wifi_security_icon.png";



    /**
     * Copies an APK asset byte for byte to dstFile and returns true only when the whole copy
     * succeeded. With overwrite false and an existing destination, nothing is opened and false is
     * returned, so a skipped copy and a failed one look alike. The parent directory must already
     * exist, because FileOutputStream does not create it.
     */
    public static boolean moveAssetToDirectory(Resources res, String assetName, String dstFile, boolean overwrite) {
        if((!overwrite) && (new File(dstFile)).exists()) {
            return false;
        }

        // Each failure path below logs, closes any stream already opened, and returns false
        // instead of throwing. The initApplication callers ignore the result.
        AssetManager assetManager = res.getAssets();
        InputStream in;
        try {
            in = assetManager.open(assetName);
        } catch (IOException e) {
            Log.e("CacheUtilities", "Asset '" + assetName +  "' not found \nl" + e.getMessage());
            return false;
        }

        OutputStream out;
        try {
            out = new FileOutputStream(dstFile);
        } catch (FileNotFoundException e) {
            Log.e("CacheUtilities", "File '" + dstFile +  "' not found \nl" + e.getMessage());
            PcapUtils.closeQuietly(in);
            return false;
        }

        // Uses a 1 KB buffer. read returns the count actually filled, and only those bytes are
        // written. For example, a 2500-byte asset is written as chunks of 1024, 1024 and 452, then
        // read returns -1.
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Streams are closed here only on the success path. If an IOException interrupts the
            // copy, both are closed quietly in the catch block below.
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("CacheUtilities", "ERROR copying Asset '" + assetName + "' to file '" + dstFile +  "' \nl" + e.getMessage());
            PcapUtils.closeQuietly(in);
            PcapUtils.closeQuietly(out);
            return false;
        }

        Log.i("CacheUtilities","Copied " + assetName + " to " + dstFile);
        return true;
    }


    /**
     * Reads the versionName of this package, or returns null if the package is not found.
     *
     * @param  pkgMngr the package manager
     */
    private static String getVersionFromVersionName(PackageManager pkgMngr, Context context, Logger logger) {
        try {
            final PackageInfo packageInfo = pkgMngr.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The caller's logger is used here, so it must not be null.
            logger.error("Getting the CacheFront version", e);
            return null;
        }
    }

    private static String getVersion(Context context, Logger logger) {
        String latestVersion = "0.0.0.0";
        final PackageManager pkgMgr = context.getPackageManager();
        try {
                Bundle metaData = pkgMgr.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;

                latestVersion = (String) metaData.get("moboSdkVerName");
                if (latestVersion == null) {
                    latestVersion = getVersionFromVersionName(pkgMgr, context, logger);
                }
        } catch (Exception e) {
            logger.error("Unable to get version from package: " + e.getMessage());
        }
        return latestVersion;
    }

    /**
     * Sets the override phone number.
     *
     * @param number number to use
     */
    public static void setOverridePhoneNumber(String number)
    {
        overridePhoneNumber = number;
    }

    /**
     * Gets the override phone number.
     *
     * @return currently configured override number
     */
    public static String getOverridePhoneNumber() {
        return overridePhoneNumber;
    }

    private static CacheEngineModule module;

    /**
     * Initialize CacheEngine for use in cacheengine.
     *
     * @param app the application
     * @return an instance of {@link CacheEngineModule} with CacheFront initialized for use in this process
     */
    public static CacheEngineModule initApplication(Application app) {
        CacheService.log.debug("initApplication with app");
        Log.d("MobolizeBaseModule", "initApplication with app");

        // Both convenience overloads register the app with the holder (setHolder true). This one
        // leaves the stored embedded YAML name unchanged.
        return CacheUtilities.initApplication(app, true, null);
    }

    public static CacheEngineModule initApplication(Application app, String embeddedYmlOverride) {
        return CacheUtilities.initApplication(app, true, embeddedYmlOverride);
    }

    /**
     * Initialize CacheEngine for use in this process.
     *
     * @param app the application to initialize
     * @param setHolder if true and the app is a {@link CacheEngineApplication}, registers it with {@link CacheEngineHolder}
     * @param embeddedYmlOverride name of the embedded yml asset to use, or null to keep the stored one
     * @return an instance of {@link CacheEngineModule} with CacheFront initialized for use in this process
     */
    public static CacheEngineModule initApplication(Application app, boolean setHolder, String embeddedYmlOverride) {
        // Everything runs inside the lock, including the holder registration that happens on every
        // call. This makes later callers block until a first initialization in progress has
        // finished.
        synchronized (syncInit) {
            SharedPreferences prefs;
            Long startTime = System.currentTimeMillis();
            CacheService.log.debug("initApplication elapsedTime started");
            Log.d("CacheUtilities", "initApplication elapsedTime started");

            // Only used for the timing log at the end, so a failed or skipped registration does
            // not stop initialization.
            boolean setHolderResult = false;
            if(setHolder) {
                // Registration is attempted on every call with setHolder true, even after the
                // module exists. It only applies to apps that extend CacheEngineApplication.
                if (app instanceof CacheEngineApplication) {
                    CacheEngineApplication cacheApp = (CacheEngineApplication) app;
                    //Set the Holder to have access to the application context
                    CacheEngineHolder holder = CacheEngineHolder.INSTANCE;

                    //Set the holder with CacheEngineApplication
                    setHolderResult = holder.registerApplication(cacheApp);
                }
            }

            // Only the first successful call builds the module. Later calls return the cached
            // instance and ignore embeddedYmlOverride. If anything below throws before the module
            // is assigned, module stays null and the next call starts over.
            if(module == null) {
                Log.d("CacheUtilities", "app.getApplicationContext()");
                Context context = app.getApplicationContext();

                if(MOBOLIZE_SHAREDPREFS_FILENAME == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(app);
                }
                else {
                    prefs = app.getSharedPreferences(MOBOLIZE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE);
                }

                // Exposes the device model as a JVM system property for code that reads System
                // properties rather than Build.
                System.setProperty("model_name", android.os.Build.MODEL);

                // SAVE_TO_SDCARD decides whether setMoboPaths tries the external files directory
                // for the cache. The default is internal storage.
                boolean saveToSdcard = prefs.getBoolean(PreferenceKey.SAVE_TO_SDCARD.getKey(), false);
                Log.d("CacheUtilities", "setMoboPaths");
                // Must run before g_yamlPath is built and before any asset copy, because
                // setMoboPaths sets AppDirectories.BIN_DIR and creates the runtime directory.
                setMoboPaths(app, saveToSdcard);

                //The Yaml override takes precedent over/updates embedded yml path preference (legacy applications)
                if (embeddedYmlOverride != null) {
                    // Written with commit, so the override is persisted synchronously and is what
                    // the getString on the next line returns.
                    prefs.edit().putString(PreferenceKey.EMBEDDED_YML_FILENAME.getKey(), embeddedYmlOverride).commit();
                }

                // Names the asset to copy. The destination is always mobo_config.yml in the
                // runtime directory, whatever the asset is called.
                String embeddedYmlFileName = prefs.getString(PreferenceKey.EMBEDDED_YML_FILENAME.getKey(), "mobo_config.yml");

                g_yamlPath = AppDirectories.BIN_DIR + "mobo_config.yml";
                // On a fresh install (no EULA key and no config file yet), stores an explicit
                // false for EULA_NAVIGATED. A value that already exists is never overwritten.
                if (!prefs.contains(PreferenceKey.EULA_NAVIGATED.getKey()) && !(new File(g_yamlPath).exists())) {
                    prefs.edit()
                            .putBoolean(PreferenceKey.EULA_NAVIGATED.getKey(), false)
                            .commit();
                }

                Boolean assetsCopied = false;
                try {
                    // The parser factory has to be installed before the first
                    // MoboConfigInstance.get(), which is what the probe below relies on.
                    MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());

                    //Test to see if mobo_config.yml is already on system
                    //If not, a IllegalStateException is thrown, which sets boolean to true, and we will copy the yml
                    MoboConfigInstance.get().getGlobal();

                    assetsCopied = false;
                }catch (IllegalStateException e) {

                    //Copy the base config
                    String g_yamlBasePath = AppDirectories.BIN_DIR + "mobo_config_base.yml";

                    // The base config and the embedded config are both copied with overwrite true.
                    // Their return values are ignored, so a failed copy only shows up when the
                    // config is read again further down.
                    moveAssetToDirectory(context.getResources(), "mobo_config_base.yml", g_yamlBasePath, true);
                    moveAssetToDirectory(context.getResources(), embeddedYmlFileName, g_yamlPath, true);
                    assetsCopied = true;
                }

                // if we have mobo_config.yml, we can set the user directory early on
                try {
                    // Replaces the USER_DIR path set by setMoboPaths with the directory named in
                    // the config. When AgentNotFoundException is thrown, the setMoboPaths value
                    // stays.
                    String tempDir = MoboConfigInstance.get().getGlobal().getUserDir();
                    AppDirectories.USER_DIR.setPathWithSeparator(tempDir);
                } catch (AgentNotFoundException e) {
                    // keep the default user directory
                }

                // save the last shutdown timestamp, it should be initialized when we copy a new mobo_config.yml
                if (assetsCopied) {
                    // Only a freshly copied config resets the last shutdown timestamp to now. An
                    // existing config keeps the stored value.
                    prefs.edit()
                            .putLong(PreferenceKey.LAST_SHUTDOWN_TIMESTAMP.getKey(), System.currentTimeMillis())
                            .commit();
                }

                // configure the log file
                LogConfigurator logFileConfig = new LogConfigurator();
                // The log file goes in a logs subdirectory under the app's files directory;
                // getLogFileName builds the path.
                logFileConfig.setFileName(getLogFileName(app, "mobo.log"));
                logFileConfig.setRootLevel(org.apache.log4j.Level.DEBUG);
                logFileConfig.setFilePattern("%d{ISO8601} %p %c{1} (%t) - %x%m%n");
                // Each log file is capped at 5 * 1024 * 1024 = 5,242,880 bytes. The number of
                // rolled backups comes from the global config's getMaxLogFiles.
                logFileConfig.setMaxFileSize(5 * 1024 * 1024);
                // The configurator's rolling file appender always appends to an existing file.
                logFileConfig.setMaxBackupSize(MoboConfigInstance.get().getGlobal().getMaxLogFiles());
                logFileConfig.configure();

                // Runs after configure(), so the level chosen from preferences or config is
                // applied to the appender just set up.
                LogLevel level = setLoggingLevel(prefs);
                // This is the only place the static logger is assigned. Helpers such as
                // checkedGetScanResults depend on it.
                logger = LoggerProvider.INSTANCE.getLogger(CacheUtilities.class.getName());
                Logger appLogger = LoggerFactory.getLogger(app.getClass().getSimpleName());
                appLogger.info("Logging level set to: " + level);

                if (appLogger.isDebugEnabled()) {
                    appLogger.debug("mobo_cache_dir: " + System.getProperty("mobo_cache_dir"));
                    appLogger.debug("mobo_db_dir: " + System.getProperty("mobo_db_dir"));
                    appLogger.debug("mobo_user_dir: " + System.getProperty("mobo_user_dir"));
                    appLogger.debug("mobo_runtime_dir: " + System.getProperty("mobo_runtime_dir"));
                }

                // The same version string is logged through Version and then stored. When Version
                // rejects it with ParseException, MoboConfig's current version is left unset.
                String configLs = getVersion(context, appLogger);
                try {
                    appLogger.debug("Setting version: " + new Version(configLs).toString());
                    MoboConfig.setCurrentVersion(configLs);
                } catch (ParseException e) {
                    appLogger.error("Invalid version, ignoring: " + configLs);
                }

                // Detects a new install or an upgrade by comparing the installed versionName with
                // APP_VERSION in preferences. For example, stored "2.1" and installed "2.2"
                // differ, so the embedded config is copied over the existing file and reloaded,
                // and "2.2" is stored. A missing stored value counts as changed.
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String packVersionName = packageInfo.versionName;
                    String sharedPreferenceVersion = prefs.getString(PreferenceKey.APP_VERSION.getKey(), null);
                    if (sharedPreferenceVersion != null && sharedPreferenceVersion.equals(packVersionName)) {
                        appLogger.debug("Version unchanged");
                    } else {
                        prefs.edit()
                                .putString(PreferenceKey.APP_VERSION.getKey(), packVersionName)
                                .commit();
                        appLogger.warn("New install or upgrade: " + packVersionName);

                        // This runs even when the config was already copied above, so an upgrade
                        // always replaces the runtime config with the bundled one.
                        moveAssetToDirectory(context.getResources(), embeddedYmlFileName, g_yamlPath, true);

                        MoboConfigInstance.reload();

                        // Records the data whitelist hash of the freshly loaded config.
                        // handleDataWhitelistConfigChange then sees no difference and does not
                        // treat the bundled config as a remote change.
                        prefs.edit()
                                .putInt(PreferenceKey.DATA_WHITELIST_CONFIG_HASH.getKey(),
                                        MoboConfigInstance.get().getGlobal().getDataWhitelistConfigHashCode())
                                .commit();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    appLogger.error("Unable to read version for pkg: " + context.getPackageName());
                }

                // Built only after paths, config and logging are in place, and assigned inside the
                // lock, so every later caller gets this same instance.
                module = new CacheEngineModule(context, prefs);

                // Below API 18, global proxy use is forced off in preferences, and a network
                // command with false is sent to the service manager.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The global proxy is not used below API 18.
                    prefs.edit()
                            .putBoolean(PreferenceKey.PROXY_USE_GLOBALPROXY.getKey(), false)
                            .commit();
                    ServiceManager.sendNetworkCommand(app, false);
                }

                // Fire-and-forget broadcast. Nothing waits for a software update check to finish.
                startSoftwareUpdateManager(context);
                // Passing false means an icon already present in the runtime directory is kept and
                // not overwritten.
                setWifiPrivacyInterstitialPageIcon(context, false);

                // Logs whether holder registration succeeded and how long initialization took,
                // measured from startTime.
                CacheService.log.warn("initApplication: MobolizeContext set? {}, elapsedTime(ms)={}", setHolderResult, (System.currentTimeMillis() - startTime));
            }

            // Outside the first-time branch, so repeat calls get the cached module without redoing
            // any setup.
            return module;
        }
    }



    /**
     * Initializes the {@code CacheEngine} component and wires up its dependencies.
     *
     * @param context application context
     * @param CacheEngine instance to initialize
     * @param clientContext the client context to read configuration from
     * @return the {@code CacheEngine} instance passed in as a param
     */
    public static CacheEngineComponent initializeComponent(Context context,
                                                                                 CacheEngineComponent CacheEngine,
                                                                                 ClientContext clientContext)
    {
        // prepare() is called before any of the component's getters are used below. The component
        // is changed in place and returned.
        CacheEngine.prepare();
        FeatureManager featureManager = CacheEngine.getFeatureManager();
        featureManager.validateBondingPolicy();
        SettingsStore settings = CacheEngine.getSettingsStore();
        // Only when the stored UI data savings level is exactly "0" is the feature manager's
        // savings level taken from OPTIMIZATION_LEVEL. Any other value, including null, leaves it
        // unchanged.
        if ("0".equals(settings.getValue(PreferenceKey.DATA_SAVINGS_LEVEL_UI)))
        {
            featureManager.setDataSavingsLevel(settings.getValue(PreferenceKey.OPTIMIZATION_LEVEL));
        }
        // Copies only the session id from the given client context into the component's own client
        // context.
        CacheEngine.getClientContext().update(clientContext.getSessionId());

        // The captive portal detector is given a CompressionProxyTester as its static HTTP client,
        // built from the component's foreground app handler.
        CaptivePortalDetector.setHttpClient(new CompressionProxyTester(CacheEngine.getForegroundAppHandler(), new StaticConfigProvider(), context));
        // The registry and the service dispatcher both receive the server policy that exists at
        // this point. The setServerPolicy call further down happens afterwards, so it does not
        // change what these two already hold.
        CacheEngine.getRegistry().value = CacheEngine.getMobolizeBase().getServerPolicy();
        CacheEngine.getServiceDispatcher().register(CacheEngine.getMobolizeBase().getServerPolicy());
        ConnectionSettingsApplier.apply(CacheEngine.getConnectionDetails().getInfo());
        IntentParser.parse(context, clientContext.getConfig());
        // Replaces the base's server policy with the component's platform restrictions, as the
        // last step before the component is returned.
        CacheEngine.getMobolizeBase().setServerPolicy(CacheEngine.getPlatformRestrictions());
        return CacheEngine;
    }

    /**
     * Puts the name under the app's private files directory plus a fixed subdirectory and "logs".
     * For "mobo.log", that gives <filesDir>/<subdir>/logs/mobo.log.
     */
    public static String getLogFileName(Context context, String logFile) {

        return context.getFilesDir().getPath()
                + File.separator + "Mobolize"
                + File.separator + "logs"
                + File.separator + logFile;
    }

    private static void startSoftwareUpdateManager(Context context) {
        // Only sends the broadcast. Whether any receiver handles the check is decided elsewhere.
        BroadcastHelper.send(context, new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK"));
    }

    /**
     * Copies the Wi-Fi security logo into the runtime directory so that it can be
     * served locally to the interstitial page.
     */
    public static void setWifiPrivacyInterstitialPageIcon(Context context, boolean enableMCC) {
        // The runtime directory path followed by a separator and the icon file name. The same
        // value is used as the copy destination below.
        SECURE_WIFI_ICON_URL =  AppDirectories.BIN_DIR + File.separator + WIFI_PRIVACY_ICON_NAME;

        // The runtime directory is given to StaticResource with the first "/" removed from the
        // absolute path. For example, "/data/x/files" becomes "data/x/files/…/runtime/".
        StaticResource.ASSETS.setRuntimeDirectory(context.getApplicationContext().getFilesDir().getAbsolutePath()
                .replaceFirst("/", "")

                + File.separator + "Mobolize" + File.separator + "runtime" + File.separator);

        // enableMCC acts as the overwrite flag. True replaces an existing icon file, and false
        // leaves it in place.
        moveAssetToDirectory(context.getResources(), WIFI_PRIVACY_ICON_NAME, SECURE_WIFI_ICON_URL, enableMCC);
    }

    /**
     * Shows a non-cancelable "Error" dialog whose OK button only closes it. Any exception, for
     * example from a context that cannot host a dialog, is swallowed, so callers never fail
     * because of it.
     */
    public static void reportFailure(String message, Context context){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Error")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing.
                                }
                            });
            builder.show();

        } catch (Exception e) {
            // The dialog cannot be shown with this context; nothing else to do.
        }
    }

    /**
     * Derives every working directory from the app's private storage, publishes them as system
     * properties and AppDirectories entries, and creates the runtime and cache directories. For
     * example, with filesDir "/data/data/p/files", the user dir is "/data/data/p/files/<subdir>"
     * and the runtime dir is that plus "/runtime".
     */
    public static void setMoboPaths(Context context, boolean isSaveToSdcard) {
        File filesDir = context.getFilesDir();
        String privateDir = filesDir.getPath();
        // Uses the parent directory of the datausage.db path as the database directory. The file
        // itself does not need to exist.
        String dbDir = context.getDatabasePath("datausage.db").getParent();

        String userDir = privateDir + File.separator + "Mobolize";
        System.setProperty("mobo_user_dir", userDir);
        String externalStorageDirectory = null;
        // The external files directory is used only when requested and available. If
        // getExternalFilesDir returns null, the cache falls back to the same private path as the
        // user dir.
        if (isSaveToSdcard) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                externalStorageDirectory = externalFilesDir.getAbsolutePath();
            }
        }
        String cacheDir;
        if (externalStorageDirectory != null) {
            cacheDir = externalStorageDirectory + File.separator + "Mobolize";
        } else {
            cacheDir = privateDir + File.separator + "Mobolize";
        }
        System.setProperty("mobo_cache_dir", cacheDir);

        System.setProperty("mobo_db_dir", dbDir);
        String runtimeDir = privateDir + File.separator + "Mobolize" + File.separator + "runtime";
        System.setProperty("mobo_runtime_dir", runtimeDir);


        // shared_prefs is the sibling of the files directory, so both the path and the
        // path-with-separator are set to the same value ending in a separator.
        String sharedPrefsAbsolutePath = filesDir.getParent() + File.separator + "shared_prefs" + File.separator;
        AppDirectories.SHARED_PREFS_DIR.setPath(sharedPrefsAbsolutePath);
        AppDirectories.SHARED_PREFS_DIR.setPathWithSeparator(sharedPrefsAbsolutePath);
        AppDirectories.USER_DIR.setPath(userDir);
        String userDirWithSeparator = userDir + File.separator;
        AppDirectories.USER_DIR.setPathWithSeparator(userDirWithSeparator);
        AppDirectories.CACHE_DIR.setPath(cacheDir);
        String cacheDirWithSeparator = cacheDir + File.separator;
        AppDirectories.CACHE_DIR.setPathWithSeparator(cacheDirWithSeparator);
        // Mobolize/runtime
        AppDirectories.BIN_DIR.setPath(runtimeDir);
        String binDirWithSeperator = runtimeDir + File.separator;
        AppDirectories.BIN_DIR.setPathWithSeparator(binDirWithSeperator);
        File moboBinDir = new File(binDirWithSeperator);
        // The runtime and cache directories are created here. The result of mkdirs() is ignored.
        moboBinDir.mkdirs();
        // mkdirs is also needed for the cache directory, because it can be on external storage,
        // away from the runtime directory.
        new File(cacheDirWithSeparator).mkdirs();
        // Make sure we don't index this content
        try {
            // A .nomedia file keeps media scanners out of the cache directory. createNewFile
            // returns false without error when the file already exists.
            new File(cacheDirWithSeparator + ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets and activates the logging level. The level stored in the preferences
     * takes precedence over the level from the configuration.
     */
    private static LogLevel setLoggingLevel(SharedPreferences prefs) {

        // Starts from the level in the global config. A LOG_LEVEL preference holding a numeric
        // string overrides it, and any string that does not parse falls back to the config level.
        LogLevel defaultLevel = LogLevel.fromName(MoboConfigInstance.get().getGlobal().getLogLevel());
        String defaultLevelStr = defaultLevel.getLevelString();
        String logLevelStr = prefs.getString(PreferenceKey.LOG_LEVEL.getKey(), defaultLevelStr);

        LogLevel level = LogLevel.fromNumericStringOr(
                logLevelStr, defaultLevel);

        // The level has no effect until reconfigure() applies it to the logging backend.
        LoggerProvider.INSTANCE.setLevel(level);
        LoggerProvider.INSTANCE.reconfigure();

        return level;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static String getPhoneStatus(Context context, com.velledex.androidproxylib.ApnInfoProvider apnInfoProvider, com.velledex.androidproxylib.WifiInfoProvider wifiInfoProvider) {
        StringBuilder builder = new StringBuilder();

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        builder.append("APN: ");
        // A SecurityException from the APN provider is reported inline as its message, so the rest
        // of the report is still built.
        try {
            builder.append(apnInfoProvider.getApnInfo(context).text);
        } catch (SecurityException e) {
            builder.append(e.getLocalizedMessage());
        }

        builder.append("\nWiFi: ");
        builder.append(wifiInfoProvider.getWifiInfo(context).text);

        builder.append("\nActive Network: ");
        // Appended through string conversion, so a missing active network prints "null". The Extra
        // line below is added only when one exists.
        builder.append(cm.getActiveNetworkInfo());

        builder.append("\nNetwork Operator: ");
        builder.append(tm.getNetworkOperatorName());

        builder.append("\nCellular Data State: ");
        int dataState = tm.getDataState();
        String dataStateString = "";
        // Unlisted data state values are shown as "UNKNOWN: " followed by the raw number instead
        // of being dropped.
        switch (dataState) {
            case TelephonyManager.DATA_DISCONNECTED:
                dataStateString = "DISCONNECTED";
                break;
            case TelephonyManager.DATA_CONNECTING:
                dataStateString = "CONNECTING";
                break;
            case TelephonyManager.DATA_CONNECTED:
                dataStateString = "CONNECTED";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                dataStateString = "SUSPENDED";
                break;
            default:
                dataStateString = "UNKNOWN: " + dataState;
                break;
        }
        builder.append(dataStateString);
        builder.append("\n");

        if (cm.getActiveNetworkInfo() != null) {
            builder.append("Extra: ").append(cm.getActiveNetworkInfo().getExtraInfo()).append("\n");
        }

        int networkType = tm.getNetworkType();
        builder.append("Network Type: ");
        builder.append(com.velledex.cacheengine.RadioStateFormatter.getNetworkSubType(tm.getDataState(), networkType));
        builder.append("\nData Activity: ");
        builder.append(RadioStateFormatter.describeDataActivity(tm.getDataActivity()));
        builder.append("\nPhone Type: ");
        builder.append(RadioStateFormatter.formatPhoneType(tm.getPhoneType())).append("\n");

        boolean airplaneMode;
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            // The default of 0 means an unset setting counts as airplane mode OFF.
            airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        builder.append("\nAirplane Mode: ").append(airplaneMode ? "ON" : "OFF");

        // Count the lsof lines that belong to this process
        int openFdCount = 0;
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder("lsof");
            pb.redirectErrorStream(true);
            String line;

            p = pb.start();
            InputStream in = p.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            // Surrounding the pid with spaces keeps, for example, pid 123 from matching a line
            // that contains 1234.
            String fullPidString = " " + Integer.toString(android.os.Process.myPid()) + " ";
            while ((line = br.readLine()) != null) {
                if (line.contains(fullPidString)) {
                    openFdCount++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }

        builder.append("\nOpen File Descriptors: ").append(openFdCount);

        return builder.toString();
    }

    /**
     * Both jars sit in a libs directory under the app's data directory. The ODB jar is only
     * extracted there, while the Guava jar is loaded. A missing own package is rethrown as
     * IllegalStateException.
     */
    public static void installSecondaryDexes(Context context) {
        try {
            final PackageManager pkgMgr = context.getPackageManager();
            ApplicationInfo ai = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String libDir = ai.dataDir +  File.separator + LIBS_DIR;

            SecondaryDexInstaller.extractDex(context, ODB_DEXJAR_NAME, libDir);
            SecondaryDexInstaller.loadDex(context, GUAVA_DEXJAR_NAME, libDir);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns fresh scan results when coarse location is granted. Otherwise it returns the
     * caller's scanRes unchanged and, if the user has never been prompted, asks for the
     * permission. The outcome of that request comes later through the callback, not through the
     * return value.
     */
    public static List<android.net.wifi.ScanResult> checkedGetScanResults(Context context, WifiManager wifiManager, PermissionCallback callback, List<android.net.wifi.ScanResult> scanRes, SettingsStore settingsStore) {
        logger.debug("checkedGetScanResults: entered");
        final PermissionChecker pmCech = PermissionManager.INSTANCE.getFactory().getChecker(context);

        if (pmCech.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            logger.debug("checkedGetScanResults: hasPermission");
            try {
                scanRes = wifiManager.getScanResults();
                return scanRes;
            } catch (SecurityException securityException) {
                logger.error("Error invoking getScanResults", securityException);
            }

        }

        boolean hasAskedForPermission =
                settingsStore.isEnabled(PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED);

        // Once the ACCESS_COARSE_LOCATION_PROMPTED setting is enabled, no new request is made and
        // the caller's list is returned.
        if (hasAskedForPermission) {
            return scanRes;
        }

        logger.debug("checkedGetScanResults: requesting permission");
        // The anonymous HashMap subclass uses an instance initializer to build a one-entry map
        // from the permission to the caller's callback.
        pmCech.requestPermissions(PermissionRequestLauncher.INSTANCE, new HashMap<String, PermissionCallback>() {
            {
                put(android.Manifest.permission.ACCESS_COARSE_LOCATION, callback);
            }
        });

        return scanRes;
    }

    /**
     * The permission request activity class can be read and replaced through these two accessors.
     * Nothing here checks that the class is an Activity.
     */
    public static Class<?> getPermissionRequestActivityClass() {
        return permissionRequestActivityClass;
    }

    public static void setPermissionRequestActivityClass(Class<?> permissionActivityClass) {
        permissionRequestActivityClass = permissionActivityClass;
    }

    public static Class<?> getDomainBlacklistDialogActivityClass() {
        return domainBlacklistDialogActivityClass;
    }

    /**
     * Stored as given. null is allowed and is what the getter returns before any call.
     */
    public static void setDomainBlacklistDialogActivityClass(Class<?> dialogActivityClass) {
        domainBlacklistDialogActivityClass = dialogActivityClass;
    }


    /**
     * Builds, but does not register, a receiver for idle and power save changes. The caller must
     * register it for these actions. Doze entry sends code 122 and Doze exit sends 123. Power save
     * off, or the app being exempt from battery optimizations, sends 126; otherwise 125 is sent.
     */
    @TargetApi(23)
    public static BroadcastReceiver makePowerManagerReceiver(final Logger logger) {

        BroadcastReceiver deviceIdleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode()) {
                        logger.warn("Entering Doze mode");
                        ServiceManager.sendCommandWithCode(context, 122);
                    } else {
                        logger.warn("Leaving Doze mode");
                        ServiceManager.sendCommandWithCode(context, 123);
                    }
                } else if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // For example, power save on with the app exempt still sends 126, the same
                    // code as power save off.
                    if (!powerManager.isPowerSaveMode() || powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                        logger.warn("Power save mode off");
                        ServiceManager.sendCommandWithCode(context, 126);
                    } else {
                        logger.warn("Power save mode on");
                        ServiceManager.sendCommandWithCode(context, 125);
                    }
                } else if (intent.getAction().equals("android.os.action.POWER_SAVE_WHITELIST_CHANGED")) {
                    logger.warn("Power save whitelist changed");
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isPowerSaveMode()) {
                        if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                            ServiceManager.sendCommandWithCode(context, 126);
                        } else {
                            ServiceManager.sendCommandWithCode(context, 125);
                        }
                    }
                }
            }
        };
        return deviceIdleReceiver;
    }

    /**
     * Resolves the label through labelRes, so it only works when the manifest label is a string
     * resource. A literal label leaves labelRes at 0, and getString then throws.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Wi-Fi gives the Wi-Fi display name, and cellular or roaming gives the carrier name. Any
     * other connection type throws IllegalStateException, so callers must know a supported network
     * is active.
     */
    public static String getNetworkName(Context context) {

        ConnectionType ct = NetworkUtils.getActiveConnectionType(context);
        switch(ct) {
            case WIFI:
                return NetworkUtils.getWifiDisplayName(context);
            case CELLULAR:
            case ROAMING:
                return NetworkUtils.getCarrierName(context);
            default:
                throw new IllegalStateException("Unexpected/unsupported network type");
        }
    }

    public static long getInstallationDate(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        // Milliseconds since the epoch at first install. The value does not change on upgrades.
        return pi.firstInstallTime;
    }

    /**
     * Acts only when a notification class is given, a whitelist is configured, and the config hash
     * differs from the stored one. For example, stored 17 and config 42: the dialog opens if
     * updates are enabled, then 42 is stored, so a second call with the same config does nothing.
     */
    public static void handleDataWhitelistConfigChange(MoboConfig config,
                                                       SettingsStore settingsStore,
                                                       Context context,
                                                       Class notificationCls,
                                                       Logger logger) {
        if (notificationCls != null
                && config.getGlobal().isOptimizeWhitelistConfigured()
                && config.getGlobal().getDataWhitelistConfigHashCode() != settingsStore.getInt(PreferenceKey.DATA_WHITELIST_CONFIG_HASH)) {
            if (config.getGlobal().getOptimizeWhitelistUpdateConfig() != null
                    && config.getGlobal().getOptimizeWhitelistUpdateConfig().getEnabled()) {
                logger.warn("DataWhitelistConfig has changed, showing update dialog");
                Intent dlgIntent = new Intent(context, notificationCls);
                // NEW_TASK is required because the context may not be an Activity. MULTIPLE_TASK
                // together with it lets each launch start its own task.
                dlgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(dlgIntent);
            }
            else {
                logger.warn("DataWhitelistConfig has changed, but notification is turned off");
            }
            // The new hash is stored whether or not the dialog was shown, so a change with
            // notifications off is still treated as handled.
            settingsStore.putInt(PreferenceKey.DATA_WHITELIST_CONFIG_HASH, config.getGlobal().getDataWhitelistConfigHashCode());
        }
    }

    /**
     * Registers the receiver for connectivity changes.
     *
     * @return true if the parameters were invalid, false if the receiver was registered
     *         or the connectivity poller is not enabled on API 24+
     */
    public static boolean registerForConnectivityAction(Context context, BroadcastReceiver r) {
        // The receiver is registered whenever both arguments are non-null, on every API level.
        // Only the return value depends on the API level and the connectivity poller.
        boolean invalidParams = false;
        if (context == null || r == null) {
            invalidParams = true;
        } else {
            IntentFilter connectivity = new IntentFilter();
            connectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(r, connectivity);
        }

        // On API 24 and later with the poller disabled, false is returned whatever invalidParams
        // holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ConnectivityPoller.isEnabled(context.getApplicationContext())) {
            return false;
        }
        return invalidParams;
    }

    /**
     * Registers the receiver for the broadcasts the service manager reacts to:
     * <ul>
     *   <li>CONNECTIVITY_CHANGE</li>
     *   <li>WIFI_AP_STATE_CHANGED</li>
     *   <li>PROVIDERS_CHANGED</li>
     *   <li>SCAN_RESULTS, only when the location feature is enabled</li>
     *   <li>RESTRICT_BACKGROUND_CHANGED</li>
     * </ul>
     *
     * @param featureManager CacheEngine feature manager, consulted for the location feature
     * @param context used to register the receiver with
     * @param r the receiver to register
     * @param logger logger to write the invoker name to
     * @param invokerName name of the caller, logged on registration
     */
    public static void registerForServiceManagerActions(FeatureManager featureManager, Context context,
                                                        BroadcastReceiver r, Logger logger, String invokerName) {
        // With a null context or receiver, nothing is logged and nothing is registered.
        if (context != null && r != null) {
            logger.warn(invokerName);

            IntentFilter intent = new IntentFilter();
            intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intent.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            intent.addAction("android.location.PROVIDERS_CHANGED");
            // Scan result broadcasts are included only when Wi-Fi boost is enabled. Every other
            // action is always in the filter.
            if(featureManager.isWifiBoostEnabled()) {
                intent.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            }

            intent.addAction("android.net.conn.RESTRICT_BACKGROUND_CHANGED");
            context.registerReceiver(r, intent);
        }
    }

    /**
     * Safely call Context.unregisterReceiver() without throwing.
     *
     * @param context the context to be used to unregister the receiver. May be null, but then does nothing.
     * @param r       the receiver to be unregistered. May be null, but then does nothing.
     */
    public static void safeUnregisterReceiver(Context context, BroadcastReceiver r) {
        if (context == null) {
            return;
        }
        if (r == null) {
            return;
        }
        try {
            // Unregistering a receiver that was never registered, or was already removed, throws.
            // The exception is swallowed, so repeated calls do no harm.
            context.unregisterReceiver(r);
        } catch (Exception e) {
            // not registered; ignore
        }
    }

    /**
     * Try to get DNS.
     *
     * @param context the context to invoke system services
     * @return the list of DNS servers.
     */
    public static List<String> getDns(Context context) {
        // Falls back to system properties only when the link properties path returns null. An
        // empty list from link properties is returned as it is.
        List<String> dnse = getDnsByLinkProperties(context);
        if (dnse == null) {
            dnse = getDnsBySystemProperties();
        }
        return dnse;
    }

    /**
     * Try to get DNS Link properties
     *
     * @param context the context that needed to know what connectivity manager is
     * @return list of DNS
     */
    @SuppressLint("MissingPermission")
    public static List<String> getDnsByLinkProperties(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API 23. On older devices, or without a ConnectivityManager, null
        // is returned so that getDns tries the fallback.
        if (cm != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final Network an = cm.getActiveNetwork();
            final LinkProperties lp = cm.getLinkProperties(an);
            // When no link properties are returned for the active network, a warning is logged and
            // null signals the caller to fall back.
            if (lp != null) {
                final List<String> dnse = new ArrayList<String>();
                for (InetAddress addr : lp.getDnsServers()) {
                    String dns = addr.getHostAddress();
                    CacheService.log.debug("Adding dns: {}", dns);
                    dnse.add(dns);
                }
                return dnse;
            } else {
                CacheService.log.warn("No network props {}", an);
                return null;
            }
        }
        return null;
    }

    /**
     * Try to get DNS from Android system properties
     *
     * @return the list of DNS servers.
     */
    public static List<String> getDnsBySystemProperties() {
        final List<String> dnsServers = new ArrayList<String>();
        try {
            // Calls the hidden SystemProperties.get(String) through reflection to read net.dns1 to
            // net.dns4 in order.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", new Class[] { String.class });
            final String[] sysProperties = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };
            for (final String propName : sysProperties) {
                String value = (String)method.invoke(null, propName);
                // Empty and duplicate values are skipped while order is kept. For example, if
                // net.dns1 and net.dns2 hold the same value, it appears once.
                if (value != null && !"".equals(value) && !dnsServers.contains(value)) {
                    dnsServers.add(value);
                }
            }
        } catch (final Exception e) {
            CacheService.log.error("getDns() error " + e);
        }

        return dnsServers;
    }

    /**
     * Delegates to the checker from the shared PermissionManager factory, so replacing that
     * factory changes the answer.
     */
    public static boolean hasReadPhoneStatePermission(Context context) {
        final PermissionChecker permissionChecker = PermissionManager.INSTANCE.getFactory().getChecker(context);
        return permissionChecker.hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Returns true only when a request was sent because the permission was missing. The listener
     * is wrapped in a PermissionCallbackAdapter and hears the user's answer later. When the
     * permission is already granted, false is returned and no request is made.
     */
    public static boolean checkPermissionState(String permission, Context context,
                                               PermissionCallbackAdapter.PermissionListener listener) {
        boolean mustWaitForUserInput = false;
        PermissionChecker permissionChecker = PermissionManager.INSTANCE.getFactory().getChecker(context);
        if (!permissionChecker.hasPermission(permission)) {
            mustWaitForUserInput = true;
            permissionChecker.requestPermissions(PermissionRequestLauncher.INSTANCE,
                    new HashMap<String, PermissionCallback>() {
                        {
                            put(permission, new PermissionCallbackAdapter(listener));
                        }
                    });
        }

        return mustWaitForUserInput;
    }

    /**
     * Concatenates the permission names from the telephony manager, the data listener's keys and
     * the helper, adding coarse location when Wi-Fi boost is enabled. Duplicates are not removed.
     */
    public static List<String> getNeededPermissions(TelephonyManager2 telephonyManager,
                                             DataListener dataListener,
                                             FeatureManager featureManager,
                                             PrHelper prHelper) {
        List<String> permissions = new ArrayList<>();
        permissions.addAll(telephonyManager.getPermissions());
        permissions.addAll(dataListener.listKeys());
        permissions.addAll(prHelper.getPermissions());

        if(featureManager.isWifiBoostEnabled()) {
            String[] permissionsForWifiLocation = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            permissions.addAll(Arrays.asList(permissionsForWifiLocation));
        }
        return permissions;
    }

    public static boolean promptPermissions(Context context, List<String> permissions, SettingsStore settingsStore) {
        return promptPermissions(context, permissions, settingsStore, false);
    }

    /**
     * Only READ_PHONE_STATE, ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION are ever prompted.
     * Any other missing permission in the list is skipped silently. All prompts go out in one
     * batched request, and true is returned when at least one was requested.
     */
    public static boolean promptPermissions(Context context, List<String> permissions, SettingsStore settingsStore, boolean forcePermissionDialog) {
        boolean mustWaitForUserInput = false;
        final PermissionChecker permissionChecker = PermissionManager.INSTANCE.getFactory().getChecker(context);

        final Map<String, PermissionCallback> permissionMap = new HashMap<>();
        for (String permissionName : permissions) {
            if (!permissionChecker.hasPermission(permissionName)) {
                PermissionCallback permissionCallback = null;

                if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
                    // Without the force flag, a prompt needs the config's prompt switch for this
                    // permission and a PROMPTED setting that is not enabled. For example,
                    // prompting configured and READ_PHONE_STATE_PROMPTED off gives a prompt
                    // callback.
                    if (forcePermissionDialog ||
                            (MoboConfigInstance.get().getGlobal().isPromptReadPhoneState() &&
                            hasNeverPromptedPermission(permissionName, settingsStore))) {
                        permissionCallback =
                                PermissionPromptFactory.createPrompt(context, settingsStore, "android.telephony.TelephonyManager.getLine1Number");
                    }
                } else if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (forcePermissionDialog ||
                            (MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation() &&
                            hasNeverPromptedPermission(permissionName, settingsStore))) {
                        permissionCallback =
                                PermissionPromptFactory.createPrompt(context, settingsStore, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                } else if (permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Coarse location can also be prompted when NOTIFY_OPEN_WIFI is enabled, even
                    // if the config's prompt switch for it is off.
                    if (forcePermissionDialog ||
                            ((MoboConfigInstance.get().getGlobal().isPromptAccessCoarseLocation() ||
                            settingsStore.isEnabled(PreferenceKey.NOTIFY_OPEN_WIFI)) &&
                            hasNeverPromptedPermission(permissionName, settingsStore))) {
                        permissionCallback =
                                PermissionPromptFactory.createPrompt(context, settingsStore, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                }

                // Permissions that did not qualify for a prompt are not put in the map, so they
                // are never requested here.
                if (permissionCallback != null) {
                    permissionMap.put(permissionName, permissionCallback);
                }
            }
        }

        if (!permissionMap.isEmpty()) {
            mustWaitForUserInput = true;
            permissionChecker.requestPermissions(PermissionRequestLauncher.INSTANCE, permissionMap);
        }

        return mustWaitForUserInput;
    }

    public static  boolean checkWifiBoostScanPermission(Context context) {
        PermissionChecker permissionChecker = PermissionManager.INSTANCE.getFactory().getChecker(context);
        String permissionName = android.Manifest.permission.ACCESS_COARSE_LOCATION;

        // The context is cast to Activity, so it must be one. When the platform says no rationale
        // should be shown, false is returned before the permission is checked.
        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permissionName)) {
            return false;
        }
        if (!permissionChecker.hasPermission(permissionName)) {
            CacheService.log.warn("WIFIBOOSTSCAN: permission needed");
            Intent intent = new Intent(context, SimplePermissionRequestActivity.class);
            // getAndIncrement on the shared counter gives each launch its own request id, which
            // travels with the permission name in the extras.
            int requestId = PermissionRequestIds.INSTANCE.requestIdCounter.getAndIncrement();
            intent.putExtra("permission", permissionName);
            intent.putExtra("requestId", requestId);
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Maps the three prompted permissions to their PROMPTED settings. Any other permission has no
     * key and counts as never prompted, so it returns true. For example, READ_PHONE_STATE with
     * READ_PHONE_STATE_PROMPTED enabled returns false.
     */
    public static boolean hasNeverPromptedPermission(String permissionName, SettingsStore settingsStore) {
        PreferenceKey key  = null;
        if(Manifest.permission.READ_PHONE_STATE.equals(permissionName)) {
            key = PreferenceKey.READ_PHONE_STATE_PROMPTED;
        } else if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissionName)) {
            key = PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED;
        } else if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName)) {
            key = PreferenceKey.ACCESS_FINE_LOCATION_PROMPTED;
        }
        return key == null || settingsStore.isEnabled(key) == false;
    }

    /*
    * On Android 8.0 and later, applies the platform restrictions and starts the
    * client's service through ServiceStarter.
    * */
    public static void handleBackgroundExecutionLimits(PlatformRestrictions platformRestrictions, Context context, ClientContext clientContext){
        // On API 26 and later, the restrictions are applied before the client's service is started
        // through ServiceStarter. Below that, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            platformRestrictions.applyLimits();
            ServiceStarter.start(
                    context,
                    new Intent(context, clientContext.getServiceClass()),
                    platformRestrictions);
        }
    }

    /**
     * Uses permission check to determine if application has sufficient system
     * permissions to read/write to APN tables
     *
     * @return whether both WRITE_APN_SETTINGS and CONNECTIVITY_INTERNAL are granted
     */
    public static boolean hasSystemPermissions(Context context) {
        // checkCallingOrSelfPermission also counts the calling process's grants during IPC. Both
        // permissions must be granted for true.
        return context.checkCallingOrSelfPermission("android.permission.WRITE_APN_SETTINGS")
                == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                context.checkCallingOrSelfPermission("android.permission.CONNECTIVITY_INTERNAL")
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

}
