/*
 * Dagger members injector that fills a SimpleSecureWifiActivity with its dependencies. The
 * constructor stores ten providers, and nothing is fetched from them until injectMembers runs.
 * That method first passes a fresh value from ten providers to the static helpers of
 * SimpleBaseActivityMembersInjector, which fill the base-class fields. It then sets the activity's
 * own three @Inject fields. The static setters write one of those three fields each, with no
 * provider involved.
 */
package com.velledex.cacheengine.app.securewifi;

import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.client.ClientContext;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public  final class SecureWifiActivityMembersInjector implements MembersInjector<SimpleSecureWifiActivity> {
  /**
   * Each provider field is the source for one dependency, and get() is called on it only inside
   * injectMembers, never at construction.
   */
  private  Provider<SettingsStore> moboSharedPrefs;

  private  Provider<FeatureManager> featureManager;

  private  Provider<EventBus> eventBus;

  private  Provider<ServiceManagerState> serviceManagerState;

  private  Provider<JsonParser> jsonParser;

  private  Provider<ClientContext> clientContext;

  private  Provider<PlatformRestrictions> platformRestrictions;

  private  Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactory;

  private  Provider<ObjectStoreManager> objectStoreManager;

  private  Provider<CacheUsageTracker> cacheUsage;

  /**
   * Stores each provider as given, without checks; callers must pass them in exactly this
   * parameter order.
   */
  public SecureWifiActivityMembersInjector(Provider<SettingsStore> moboSharedPrefs, Provider<FeatureManager> featureManager, Provider<EventBus> eventBus, Provider<ServiceManagerState> serviceManagerState, Provider<JsonParser> jsonParser, Provider<ClientContext> clientContext, Provider<PlatformRestrictions> platformRestrictions, Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactory, Provider<ObjectStoreManager> objectStoreManager, Provider<CacheUsageTracker> cacheUsage) {
    this.moboSharedPrefs = moboSharedPrefs;
    this.featureManager = featureManager;
    this.eventBus = eventBus;
    this.serviceManagerState = serviceManagerState;
    this.jsonParser = jsonParser;
    this.clientContext = clientContext;
    this.platformRestrictions = platformRestrictions;
    this.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
    this.objectStoreManager = objectStoreManager;
    this.cacheUsage = cacheUsage;
  }

  @Override
  public final void injectMembers(SimpleSecureWifiActivity instance) {
    // Base-class fields are filled first, one helper call per dependency, each with its own get()
    // call.
    SimpleBaseActivityMembersInjector.injectMoboSharedPrefs(instance, moboSharedPrefs.get());
    SimpleBaseActivityMembersInjector.injectEventBus(instance, eventBus.get());
    SimpleBaseActivityMembersInjector.injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactory.get());
    SimpleBaseActivityMembersInjector.injectObjectStoreManager(instance, objectStoreManager.get());
    SimpleBaseActivityMembersInjector.injectCacheUsage(instance, cacheUsage.get());
    SimpleBaseActivityMembersInjector.injectFeatureManager(instance, featureManager.get());
    SimpleBaseActivityMembersInjector.injectJsonParser(instance, jsonParser.get());
    SimpleBaseActivityMembersInjector.injectClientContext(instance, clientContext.get());
    SimpleBaseActivityMembersInjector.injectServiceManagerState(instance, serviceManagerState.get());
    SimpleBaseActivityMembersInjector.injectPlatformRestrictions(instance, platformRestrictions.get());
    // The three providers below are queried a second time here, so the activity's own fields get
    // the result of a separate get() call from the one handed to the base-class helper just above.
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory.get();
    instance.objectStoreManager = objectStoreManager.get();
    instance.cacheUsage = cacheUsage.get();
  }

  /**
   * Writes the same field injectMembers sets, letting a caller assign it directly without a
   * provider.
   */
  public static  void setDataUsageDataSourceFactory(SimpleSecureWifiActivity instance, DataUsageDataSourceFactory dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }

  public static  void setObjectStoreManager(SimpleSecureWifiActivity instance, ObjectStoreManager objectStoreManager) {
    instance.objectStoreManager = objectStoreManager;
  }

  public static  void setCacheUsage(SimpleSecureWifiActivity instance, CacheUsageTracker cacheUsage) {
    instance.cacheUsage = cacheUsage;
  }
}
