/*
 * Binds an ObjectStoreManager into VersionDialogPreference for the Dagger component. The static
 * create factory and the public constructor build the same injector. The static setter lets
 * generated code assign the field without an injector instance.
 */
package com.velledex.cacheengine.preference;

import com.velledex.common.data.store.ObjectStoreManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger member injector for VersionDialogPreference. It sets objectStoreManager from the provider each
 * time injectMembers runs.
 */
public final class VersionDialogPreferenceInjector implements MembersInjector<VersionDialogPreference> {
  private final Provider<ObjectStoreManager> objectStoreManagerProvider;

  public VersionDialogPreferenceInjector(Provider<ObjectStoreManager> objectStoreManagerProvider) {
    this.objectStoreManagerProvider = objectStoreManagerProvider;
  }

  public static MembersInjector<VersionDialogPreference> create(
      Provider<ObjectStoreManager> objectStoreManagerProvider) {
    return new VersionDialogPreferenceInjector(objectStoreManagerProvider);
  }

  @Override public final void injectMembers(VersionDialogPreference instance) {
    injectObjectStoreManager(instance, objectStoreManagerProvider.get());
  }

  /**
   * Writes the protected field directly, which compiles because this class shares the preference
   * package with VersionDialogPreference.
   */
  public static void injectObjectStoreManager(VersionDialogPreference instance, ObjectStoreManager objectStoreManager) {
    instance.objectStoreManager = objectStoreManager;
  }
}
