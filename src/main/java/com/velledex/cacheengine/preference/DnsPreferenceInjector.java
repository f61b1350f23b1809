/*
 * Dagger members injector for DnsPreference: each injectMembers call takes one SettingsStore from
 * the provider and passes it to the static injectSettings, which writes it into the instance's
 * settings field.
 */
package com.velledex.cacheengine.preference;

import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DnsPreferenceInjector implements MembersInjector<DnsPreference> {
  private Provider<SettingsStore> settingsProvider;

  public DnsPreferenceInjector(Provider<SettingsStore> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override public final void injectMembers(DnsPreference instance) {
    injectSettings(instance, settingsProvider.get());
  }

  public static void injectSettings(DnsPreference instance, SettingsStore settings) {
    instance.settings = settings;
  }
}
