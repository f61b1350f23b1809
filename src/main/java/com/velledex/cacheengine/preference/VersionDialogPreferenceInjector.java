package com.velledex.cacheengine.preference;

import com.velledex.common.data.store.ObjectStoreManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger member injector for VersionDialogPreference. It sets cacheEngine from the provider each
 * time injectMembers runs.
 */
public final class VersionDialogPreferenceInjector implements MembersInjector<VersionDialogPreference> {
  private final Provider<ObjectStoreManager> cacheEngineProvider;

  public VersionDialogPreferenceInjector(Provider<ObjectStoreManager> cacheEngineProvider) {
    this.cacheEngineProvider = cacheEngineProvider;
  }

  public static MembersInjector<VersionDialogPreference> create(
      Provider<ObjectStoreManager> cacheEngineProvider) {
    return new VersionDialogPreferenceInjector(cacheEngineProvider);
  }

  @Override public final void injectMembers(VersionDialogPreference instance) {
    injectCacheEngine(instance, cacheEngineProvider.get());
  }

  public static void injectCacheEngine(VersionDialogPreference instance, ObjectStoreManager cacheEngine) {
    instance.cacheEngine = cacheEngine;
  }
}
