/*
 * Members injector that sets WifiPrivacyManager's field-injected session tracker, either from a
 * held provider or from a value passed in directly.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cache.CaptivePortalState;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WifiPrivacyManagerMembersInjector implements MembersInjector<WifiPrivacyManager>
{
	private Provider<CaptivePortalState> sessionTrackerProvider;

	@Override
	public final void injectMembers(WifiPrivacyManager power)
	{
		power.sessionTracker = sessionTrackerProvider.get();
	}
	
	/**
	 * Static form the factory calls right after construction.
	 */
	public static void injectSessionTracker(WifiPrivacyManager instance, CaptivePortalState sessionTracker)
	{
		instance.sessionTracker = sessionTracker;
	}

}
