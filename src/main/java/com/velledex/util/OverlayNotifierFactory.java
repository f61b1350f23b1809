/*
 * Builds OverlayNotifier instances for the dependency graph in two steps: constructor injection of
 * the context and settings store, then member injection of the client context. The three providers
 * are read only inside get(), so each call builds a new, fully injected instance.
 */
package com.velledex.util;

import android.content.Context;

import com.velledex.common.client.ClientContext;
import com.velledex.settings.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OverlayNotifierFactory implements Factory<OverlayNotifier> {
    private final Provider<Context> context;
    private final Provider<SettingsStore> settings;
    private final Provider<ClientContext> clientContext;

    private OverlayNotifierFactory(final Provider<Context> context, final Provider<SettingsStore> settings, final Provider<ClientContext> clientContext) {
        this.context = context;
        this.settings = settings;
        this.clientContext = clientContext;
    }

    public static OverlayNotifierFactory create(final Provider<Context> contextProvider, final Provider<SettingsStore> settingsProvider, final Provider<ClientContext> clientContextProvider) {
        return new OverlayNotifierFactory(contextProvider, settingsProvider, clientContextProvider);
    }

    @Override
    public final OverlayNotifier get() {
        final OverlayNotifier overlayNotifier = new OverlayNotifier(this.context.get(), this.settings.get());
        // Has to follow construction because clientContext is a field rather than a constructor
        // argument, and the notification methods need it.
        OverlayNotifierMembersInjector.injectClientContext(overlayNotifier, this.clientContext.get());
        return overlayNotifier;
    }
}
