/*
 * A Dagger members injector that fills the ten @Inject fields of SimpleBaseActivity from providers
 * supplied at construction. injectMembers asks each provider for a value once per call and hands
 * it to a static helper that writes the protected field directly. This direct write is possible
 * because the injector shares the activity's package. The static helpers can also be called on
 * their own to set a single field.
 */
package com.velledex.cacheengine.app;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleBaseActivityMembersInjector implements MembersInjector<SimpleBaseActivity> {
  /**
   * One provider per injected field. Whether a provider returns a shared or a fresh object depends
   * on how it was bound, not on this class.
   */
  private Provider<SettingsStore> moboSharedPrefsProvider;

  private Provider<EventBus> eventBusProvider;

  private Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider;

  private Provider<ObjectStoreManager> objectStoreManagerProvider;

  private Provider<CacheUsageTracker> cacheUsageProvider;

  private Provider<FeatureManager> featureManagerProvider;

  private Provider<JsonParser> jsonParserProvider;

  private Provider<ClientContext> clientContextProvider;

  private Provider<ServiceManagerState> serviceManagerStateProvider;

  private Provider<PlatformRestrictions> platformRestrictionsProvider;

  /**
   * Only stores the providers. No provider is called until injectMembers runs, so building the
   * injector creates none of the dependencies.
   */
  public SimpleBaseActivityMembersInjector(Provider<SettingsStore> moboSharedPrefsProvider, Provider<EventBus> eventBusProvider, Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider, Provider<ObjectStoreManager> objectStoreManagerProvider, Provider<CacheUsageTracker> cacheUsageProvider, Provider<FeatureManager> featureManagerProvider, Provider<JsonParser> jsonParserProvider, Provider<ClientContext> clientContextProvider, Provider<ServiceManagerState> serviceManagerStateProvider, Provider<PlatformRestrictions> platformRestrictionsProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.eventBusProvider = eventBusProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.objectStoreManagerProvider = objectStoreManagerProvider;
    this.cacheUsageProvider = cacheUsageProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.clientContextProvider = clientContextProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
  }

  @Override
  public void injectMembers(SimpleBaseActivity instance) {
    // Every field is assigned on each call, in this fixed order, so a provider that throws leaves
    // the fields after it unset. Calling this twice may replace the fields with new objects if a
    // provider is unscoped.
    injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    injectEventBus(instance, eventBusProvider.get());
    injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
    injectObjectStoreManager(instance, objectStoreManagerProvider.get());
    injectCacheUsage(instance, cacheUsageProvider.get());
    injectFeatureManager(instance, featureManagerProvider.get());
    injectJsonParser(instance, jsonParserProvider.get());
    injectClientContext(instance, clientContextProvider.get());
    injectServiceManagerState(instance, serviceManagerStateProvider.get());
    injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
  }

  /**
   * Writes the field with no null check, so a null value from the provider is stored as is.
   */
  public static void injectMoboSharedPrefs(SimpleBaseActivity instance,
                                           SettingsStore moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void injectEventBus(SimpleBaseActivity instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  public static void injectDataUsageDataSourceFactory(SimpleBaseActivity instance,
                                                      DataUsageDataSourceFactory dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }

  public static void injectObjectStoreManager(SimpleBaseActivity instance,
                                              ObjectStoreManager objectStoreManager) {
    instance.objectStoreManager = objectStoreManager;
  }

  public static void injectCacheUsage(SimpleBaseActivity instance, CacheUsageTracker cacheUsage) {
    instance.cacheUsage = cacheUsage;
  }

  public static void injectFeatureManager(SimpleBaseActivity instance,
                                          FeatureManager featureManager) {
    instance.featureManager = featureManager;
  }

  public static void injectJsonParser(SimpleBaseActivity instance, JsonParser jsonParser) {
    instance.jsonParser = jsonParser;
  }

  public static void injectClientContext(SimpleBaseActivity instance, ClientContext clientContext) {
    instance.clientContext = clientContext;
  }

  public static void injectServiceManagerState(SimpleBaseActivity instance,
                                               ServiceManagerState serviceManagerState) {
    instance.serviceManagerState = serviceManagerState;
  }

  public static void injectPlatformRestrictions(SimpleBaseActivity instance,
                                                PlatformRestrictions platformRestrictions) {
    // Each of these setters assigns exactly one field and touches no other state on the activity.
    instance.platformRestrictions = platformRestrictions;
  }
}
