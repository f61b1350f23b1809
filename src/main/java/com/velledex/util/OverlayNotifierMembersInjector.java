package com.velledex.util;

import com.velledex.common.client.ClientContext;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the field-injected member of OverlayNotifier.
 */
public final class OverlayNotifierMembersInjector implements MembersInjector<OverlayNotifier> {
    private Provider<ClientContext> connectionInfoProvider;

    public static OverlayNotifierMembersInjector create(final Provider<ClientContext> connectionInfoProvider) {
        final OverlayNotifierMembersInjector injector = new OverlayNotifierMembersInjector();
        injector.connectionInfoProvider = connectionInfoProvider;
        return injector;
    }

    @Override
    public void injectMembers(final OverlayNotifier overlayNotifier) {
        overlayNotifier.connectionInfo = this.connectionInfoProvider.get();
    }

    /**
     * Static entry point used by OverlayNotifierFactory. It assigns the given value directly,
     * without going through a provider.
     */
    public static void injectConnectionInfo(final OverlayNotifier overlayNotifier, final ClientContext connectionInfo) {
        overlayNotifier.connectionInfo = connectionInfo;
    }
}
