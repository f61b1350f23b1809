/*
 * A Dagger members injector that sets the activity's single @Inject field, blacklistLookup, by
 * asking its provider for a value on each injectMembers call. The static helper assigns the
 * protected field directly, which works because the injector shares the activity's package.
 */
package com.velledex.cacheengine.app.blacklist;

import com.velledex.cache.blacklist.DomainBlacklist;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DomainBlacklistDialogActivityMembersInjector implements MembersInjector<DomainBlacklistDialogActivity> {
  private Provider<DomainBlacklist> blacklistLookupProvider;

  public DomainBlacklistDialogActivityMembersInjector(Provider<DomainBlacklist> blacklistLookupProvider) {
    this.blacklistLookupProvider = blacklistLookupProvider;
  }

  @Override
  public void injectMembers(DomainBlacklistDialogActivity instance) {
    injectBlacklistLookup(instance, blacklistLookupProvider.get());
  }

  public static void injectBlacklistLookup(DomainBlacklistDialogActivity instance,
                                           DomainBlacklist blacklistLookup) {
    instance.blacklistLookup = blacklistLookup;
  }
}
