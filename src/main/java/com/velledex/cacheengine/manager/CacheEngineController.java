/*
 * Android-specific controller that fills in the platform hooks of CacheEngineControllerBase using
 * an application Context. It installs the embedded YAML config, repairs app directory paths, and
 * sets up the stats and MMC registration tasks. It also applies or lifts the OS tethering
 * restriction, shows error dialogs and stops the engine service. All other collaborators are
 * injected and handed to the base class, and only the Context is kept here. It listens on the
 * event bus for preference changes and disables the client when the MMC-disabled flag turns on.
 */
package com.velledex.cacheengine.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.common.eventbus.Subscribe;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.ServerQuotaManager;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.managementconsole.ConnectivityMonitor;
import com.velledex.managementconsole.IoIntervals;
import com.velledex.managementconsole.MmcClient;
import com.velledex.cache.managementconsole.MmcRegistration;
import com.velledex.managementconsole.Scheduler;
import com.velledex.managementconsole.PayloadSerializer;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cache.tasks.AgentTaskHandler;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.util.NetworkUtils;
import com.velledex.cacheengine.StatsSession;
import com.velledex.common.client.ClientContext;
import com.velledex.common.client.ServiceMode;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.json.JsonDecoder;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.settings.storage.CacheKeyTracker;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.proxyserver.stats.StatsBootstrap;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceChangeEvent;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsInitializer;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.WifiSecurityType;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.util.Random;

import javax.inject.Inject;

public final class CacheEngineController extends CacheEngineControllerBase {

	/**
	 * Used for resources, dialogs, service control, shared preferences and the OS tethering calls;
	 * every other dependency lives in the base class.
	 */
	private final Context context;

    @Inject
	public CacheEngineController(final Context context, 
			final NetworkInfoProvider networkInfoProvider,
			ConnectivityMonitor connectivityMonitor,
			ClientContext clientContext,
			SettingsStore settingsStore,
			DevicePlatform engineSupport,
			ObjectStoreManager objectStoreManager,
			TelephonyManager2 telephonyManager, 
			DataUsageDataSourceFactory dataUsageFactory,
			DataUsageIntermediateStorage dataUsageSource,
			CommandListener proxyListener,
			ConnectionPolicy connectionPolicy,
			DomainBlacklist domainBlacklist,
			Random random,
			EventBus eventBus,
			CacheKeyTracker cacheKey,
			EngineStarter engineStarter,
			DomainBlacklistUpdater domainBlacklistUpdater,
			JsonDecoder jsonParser,
			NetworkInfo2 networkInfo2,
			ServerQuotaManager serverQuotaManager,
			MmcClient mmcClient,
			Scheduler scheduler,
			IoIntervals ioIntervals,
			CacheManager cacheManager,
			MitmBaseAction mitmBaseAction,
			CacheUsageTracker cacheService,
			PayloadSerializer payloadSerializer,
			PrHelper prHelper,
			FeatureManager featureManager)
	{
        // The argument order differs from this constructor's parameter order (networkInfo2 and
        // domainBlacklist move), so it must follow the base constructor's signature, not this
        // parameter list.
        super(networkInfoProvider,
			  connectivityMonitor,
			  clientContext,
			  settingsStore,
			  networkInfo2,
			  engineSupport,
			  objectStoreManager,
			  telephonyManager,
			  dataUsageFactory,
			  dataUsageSource,
			  proxyListener,
			  connectionPolicy,
			  random,
			  eventBus,
			  cacheKey,
			  engineStarter,
			  domainBlacklistUpdater,
			  jsonParser,
			  serverQuotaManager,
			  mmcClient,
			  scheduler,
			  ioIntervals,
			  domainBlacklist,
			  cacheManager,
			  mitmBaseAction,
			  cacheService,
			  payloadSerializer,
			  prHelper,
			  featureManager);
		this.context = context;
    }

    @Override
	protected final void installConfigFile()
	{
		final Resources resources = context.getResources();
		// First copy of the embedded YAML asset named by EMBEDDED_YML_FILENAME into g_yamlPath,
		// with the last argument false; the getGlobal() call below then acts as a probe that the
		// configuration can be read.
		CacheUtilities.moveAssetToDirectory(resources, settingsStore.getString(com.velledex.settings.PreferenceKey.EMBEDDED_YML_FILENAME),
				CacheUtilities.g_yamlPath, false);
		try
		{
			// Make sure it exists
			MoboConfigInstance.get().getGlobal();
		}
		catch (IllegalStateException ise)
		{
			// Reached only when reading the configuration threw IllegalStateException after the
			// first copy; repeats the copy with the last argument set to true.
			CacheUtilities.moveAssetToDirectory(resources, settingsStore.getString(com.velledex.settings.PreferenceKey.EMBEDDED_YML_FILENAME),
					CacheUtilities.g_yamlPath, true);
		}
	}

    @Override
	protected final void ensurePaths()
	{
		// The null test comes first so toString() is never called on null. A path shorter than
		// five characters, e.g. "/bin" (4), is also treated as unset and rebuilt using the
		// SAVE_TO_SDCARD setting.
		if (AppDirectories.BIN_DIR == null ||
			AppDirectories.BIN_DIR.toString().length() < 5)
		{
			log.debug("MoboPaths.BIN_DIR is null, reseting values");
			CacheUtilities.setMoboPaths(context, settingsStore.getBoolean(PreferenceKey.SAVE_TO_SDCARD));
		}
	}

	@Override
	protected final void setupStats(final AgentTaskHandler agentTaskHandler)
	{
    	// Hands the caller's task handler to the shared bootstrap, together with the inherited
    	// stats store, uploader, scheduler, filter, config and listener.
    	StatsBootstrap.setup(statsStore, agentTaskHandler,
				statsUploader, context, taskManager, statsScheduler, settingsStore, statsFilter, statsConfig, statsListener);
	}

    @Override
	protected final DirectoryReaderFactory createDirectoryReaderFactory()
	{
		// Returns a fresh StatsSession on every call; nothing is cached here.
		return new StatsSession();
	}

    @Override
	protected final WifiSecurityType getWifiSecurityType(final ConnectionType connectionType)
	{
		// Delegates with the Context and a fixed true flag.
		return NetworkUtils.getSecurityType(context, connectionType, true);
	}

	@Override
	protected final void restrictTethering(final boolean setActive)
	{
		// Acts only when the global config disallows tethering; when tethering is allowed nothing
		// is changed, and a request to restrict just logs.
		if (!MoboConfigInstance.get().getGlobal().isAllowTethering())
		{
			// If the OS already restricts tethering but TETHERING_DISALLOWED is false, the
			// restriction was not set through here, so it is left alone whether restricting or
			// lifting.
			if (TetheringControl.isRestricted(context) &&
				!settingsStore.getBoolean(PreferenceKey.TETHERING_DISALLOWED))
			{
				log.warn("Tethering already restricted by " +
					      "OS, skipping");
				return;
			}
			TetheringControl.setRestricted(context, setActive);
			// Records that the restriction was set from here, which lets the check above tell a
			// self-imposed restriction (flag true) from one the OS applied.
			settingsStore.setBoolean(PreferenceKey.TETHERING_DISALLOWED, setActive);
		}
		else if (setActive)
		{
			log.debug("Tethering always allowed");
		}
	}

	@Override
	protected final void startMmcRegistration(final PreferencesManager preferences)
	{
		// The profile is kept in the inherited mmcProfile field and also passed to the
		// registration task.
		mmcProfile = createMmcProfile(preferences);
		new SettingsInitializer();
		final MmcRegistration task =
				new MmcRegistration(
						connectivityMonitor,
						mmcSession,
						objectStoreManager,
						preferencesStore,
						preferences,
						settingsStore,
						mmcProfile,
						CacheUtilities.getOverridePhoneNumber(),
						mmcScheduler,
						ioIntervals,
						telephonyManager,
						payloadSerializer,
						preferenceHelper);
		// Order matters: the task is prepared before it is scheduled, and only then registered
		// with the task manager.
		task.prepare();
		task.schedule();
		taskManager.register(task);
	}

	@Override
	protected final void showError(final String message)
	{
		// Any exception while building or showing the dialog is swallowed, so a failing dialog
		// never reaches the caller.
		try
		{
			// Not cancelable by back or outside tap; the OK listener is empty, so closing relies
			// on the positive button's default dismissal.
			new AlertDialog.Builder(context)
					.setTitle("Error").setMessage(message)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
		}
		catch (Exception dialogFailure) {} // Don't care
	}

	/**
	 * Guava event-bus handler, run for every PreferenceChangeEvent posted on the bus it is
	 * registered with.
	 */
	@Subscribe
	public final void onEvent(final PreferenceChangeEvent prefChangeEvent)
	{
		// fromKey yields null for keys with no PreferenceKey constant, and those are ignored.
		PreferenceKey setting = PreferenceKey.fromKey(prefChangeEvent.getKey());
		if (setting != null)
		{
			switch (setting)
			{
				case MMC_CLIENT_DISABLED:
					log.info("Preference change detected: " + setting);
					// Reads the stored value rather than the event; only a change to true disables
					// the client, and a change to false does nothing here.
					if (settingsStore.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED))
					{
						disableClient();
					}
					break;
			}
		}
	}

	@Override
	protected final void stopEngine(final String message, final boolean reportToMmc)
	{
		log.error(message);
		// In VPN mode the service is stopped by sending command code 112; otherwise the service
		// class from the client context is stopped directly.
		if (clientContext.getServiceMode() == ServiceMode.VPN)
		{
			ServiceManager.sendCommandWithCode(context, 112);
		}
		else
		{
			Intent intent = new Intent(context, clientContext.getServiceClass());
			context.stopService(intent);
		}
		// Persists ENABLED=false in the default shared preferences with a synchronous commit(), so
		// the value is written before this method returns.
		if (reportToMmc)
		{
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit()
					.putBoolean(PreferenceKey.ENABLED.getKey(),
								false)
							 .commit();
		}
		// Always lifts the tethering restriction last, subject to the ownership check in
		// restrictTethering.
		restrictTethering(false);
	}
}
