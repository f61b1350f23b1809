/*
 * Injects a CaptivePortalState into CaptivePortalHandlerActivity. injectMembers casts its argument
 * to that activity and takes a fresh value from the provider, while the static injectState assigns
 * a state the caller supplies.
 */
package com.velledex.cacheengine.wifibonding;

import com.velledex.cache.CaptivePortalState;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CaptivePortalHandlerActivityMembersInjector implements MembersInjector {
	private Provider<CaptivePortalState> stateProvider;

	public CaptivePortalHandlerActivityMembersInjector(Provider<CaptivePortalState> stateProvider) {
		this.stateProvider = stateProvider;
	}

	@Override
	public final void injectMembers(Object instance) {
		((CaptivePortalHandlerActivity) instance).captivePortalState = this.stateProvider.get();
	}

	public static void injectState(CaptivePortalHandlerActivity instance, CaptivePortalState state) {
		instance.captivePortalState = state;
	}
}
