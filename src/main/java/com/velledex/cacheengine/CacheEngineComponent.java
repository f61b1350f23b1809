/*
 * Declares a Dagger subcomponent, scoped @Singleton and built from CacheEngineModule. Its
 * implementation fills the @Inject members of Android services, activities, fragments, receivers
 * and helpers, and hands out shared engine objects through getters. Because of the @Singleton
 * scope, each scoped binding is created once per component instance, so every injected target and
 * every getter call sees the same object. As a subcomponent it is obtained through a parent
 * component and can also use that parent's bindings.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.MobolizeBase;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.billing.ui.BokuBillingWebViewActivity;
import com.velledex.billing.ui.SecureWifiBokuBillingWebViewActivity;
import com.velledex.cacheengine.firebase.MobolizeFirebaseInstanceIDService;
import com.velledex.cacheengine.firebase.MobolizeFirebaseMessagingService;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ConnectionDetailsManager;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.ManagerHelper;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.settings.StatsPeriodBase;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.settings.CacheSettingsFragment;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.settings.CacheStatsDialog;
import com.velledex.common.client.ClientContext;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.connector.ConnectionTracker;
import com.velledex.settings.SettingsStore;
import com.velledex.user.activity.UserActivityHandler;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.NotificationPublisher;
import com.velledex.util.StartServiceJob;

import dagger.Subcomponent;

import javax.inject.Singleton;

/**
 * Any type needed by a target below must be bound in CacheEngineModule or in the parent graph.
 * Dagger reports a binding it cannot find when the app is built, not at run time.
 */
@Subcomponent(modules = {CacheEngineModule.class})
@Singleton
public interface CacheEngineComponent {

  // Members-injection methods serve classes that Android instantiates itself, where constructor
  // injection is impossible. The object is passed in after the framework creates it, and its
  // @Inject fields stay null until this call has run.
  void inject(BaseProductIntentService target);

  void inject(RetryServerIntentService target);

  void inject(SecureWifiRetryServerIntentService target);

  void inject(BokuBillingWebViewActivity target);

  void inject(SecureWifiBokuBillingWebViewActivity target);

  void inject(StatisticsProvider target);

  void inject(MobolizeFirebaseInstanceIDService target);

  void inject(MobolizeFirebaseMessagingService target);

  void inject(CaptivePortalCheckTaskService target);

  void inject(EventNotificationManagerProvider target);

  // The nested receiver needs its own method because Dagger selects members injection by the exact
  // declared parameter type, not by the enclosing class.
  void inject(ScreenReceiver.ActivityRecognitionReceiver target);

  void inject(ScreenReceiver target);

  void inject(ServiceManager target);

  void inject(ServiceManagerIntentService target);

  void inject(SoftwareUpdateCheckIntentService target);

  void inject(SoftwareUpdateManager target);

  void inject(WifiSessionListenerIntentService target);

  void inject(ManagerHelper target);

  void inject(GpsSettingsPromptActivity target);

  void inject(PermissionRequestActivity target);

  void inject(UserActivityHandler target);

  void inject(ConnectivityPoller target);

  void inject(NotificationPublisher target);

  void inject(StartServiceJob target);

  void inject(SimpleIconTextActivity target);

  void inject(VersionDialogPreference target);

  void inject(StatsPeriodBase target);

  void inject(DomainBlacklistDialogActivity target);

  void inject(SimpleDataSaversPreferenceFragment target);

  void inject(SimpleSafeWebPreferenceFragment target);

  void inject(SimpleWifiBoostPreferenceFragment target);

  void inject(com.velledex.cacheengine.vpn.VpnSetupWizardActivity target);

  void inject(SecureWifiIntentService target);

  void inject(SecureWifiHeadsUpNotificationBroadcastReceiver target);

  void inject(DoNotWarnListActivity target);

  void inject(UnsecuredWifiNetworkActivity target);

  void inject(SecureWifiSettings target);

  void inject(CaptivePortalHandlerActivity target);

  void inject(MITMWarningActivity target);

  void inject(HelpActivity target);

  void inject(com.velledex.cacheengine.app.misc.SubscriptionsActivity target);

  void inject(com.velledex.cacheengine.settings.SurveyFragment target);

  void inject(CacheSettingsFragment target);

  void inject(DebugActivity target);

  void inject(CacheStatsDialog target);

  // Dagger injects only the members visible from the declared parameter type. A subclass passed
  // here gets just the fields declared in BaseVpnCacheService and its supertypes, so a subclass
  // with its own @Inject fields needs its own method.
  void inject(BaseVpnCacheService target);

  // Same rule as above: subclasses of SimpleBaseActivity with extra @Inject fields are only fully
  // injected through their own methods, as the three Simple activities that follow are.
  void inject(SimpleBaseActivity target);

  void inject(SimpleDataSaverActivity target);

  void inject(SimpleSecureWifiActivity target);

  void inject(SimpleWifiBoostActivity target);

  void inject(com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity target);

  void inject(com.velledex.cacheengine.app.cachefront.HomeFragment target);

  // Provision methods return the component's binding for their type. A @Singleton-scoped binding
  // yields the same instance on every call, so code outside the injection graph shares state with
  // injected targets.
  SettingsStore getSettingsStore();

  ProxyServer getProxyServer();

  PauseListener getPauseListener();

  // The return type is the listener interface, so a binding for exactly
  // SharedPreferences.OnSharedPreferenceChangeListener must exist; a binding for a concrete
  // listener class alone does not satisfy this getter.
  SharedPreferences.OnSharedPreferenceChangeListener getPreferenceListener();

  ServiceManagerState getServiceManagerState();

  com.velledex.cacheengine.manager.CacheEngineController getCacheEngineController();

  ForegroundAppHandler getForegroundAppHandler();

  ConnectionTracker getConnectionTracker();

  MobolizeBase getMobolizeBase();

  PlatformRestrictions getPlatformRestrictions();

  // Exposes the FeatureManager whose toggles write settings keys. Whether every caller gets one
  // shared instance depends on how CacheEngineModule scopes it.
  FeatureManager getFeatureManager();

  ClientContext getClientContext();

  // Start-up members that CacheUtilities.initializeComponent runs through.
  /** Creates the singletons that register themselves on the bus and the preferences. */
  void prepare();

  PolicyRegistry getRegistry();

  // The method has no qualifier, so it returns the same unqualified EventBus binding that injected
  // EventBus fields receive; Dagger matches on type, and the method name plays no part.
  EventBus getServiceDispatcher();

  ConnectionDetailsManager getConnectionDetails();
}
