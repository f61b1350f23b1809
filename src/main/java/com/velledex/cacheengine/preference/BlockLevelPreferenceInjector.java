/*
 * Assigns a SettingsStore to the settings field of a BlockLevelPreference; injectMembers asks the
 * provider for a value on every call and hands it to the static injectSettings, which does the
 * single field write.
 */
package com.velledex.cacheengine.preference;

import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BlockLevelPreferenceInjector implements MembersInjector<BlockLevelPreference> {
  private Provider<SettingsStore> settingsProvider;

  public BlockLevelPreferenceInjector(Provider<SettingsStore> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override public final void injectMembers(BlockLevelPreference instance) {
    injectSettings(instance, settingsProvider.get());
  }

  public static void injectSettings(BlockLevelPreference instance, SettingsStore settings) {
    instance.settings = settings;
  }
}
