/*
 * Sets OverlayNotifier's package-private clientContext field, either from a stored provider
 * through injectMembers or directly through the static injectClientContext that
 * OverlayNotifierFactory calls.
 */
package com.velledex.util;

import com.velledex.common.client.ClientContext;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OverlayNotifierMembersInjector implements MembersInjector<OverlayNotifier> {
    private Provider<ClientContext> clientContextProvider;

    public static OverlayNotifierMembersInjector create(final Provider<ClientContext> clientContextProvider) {
        final OverlayNotifierMembersInjector injector = new OverlayNotifierMembersInjector();
        injector.clientContextProvider = clientContextProvider;
        return injector;
    }

    @Override
    public void injectMembers(final OverlayNotifier overlayNotifier) {
        // Asks the provider for a value on each injection; create() must have set the provider
        // first.
        overlayNotifier.clientContext = this.clientContextProvider.get();
    }

    public static void injectClientContext(final OverlayNotifier overlayNotifier, final ClientContext clientContext) {
        overlayNotifier.clientContext = clientContext;
    }
}
