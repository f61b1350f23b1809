/*
 * Fills the five dependency fields of a VpnSetupWizardActivity from Dagger providers.
 * injectMembers takes the target as a plain Object, casts it, and calls get() on each provider
 * once per call. Whether the activity shares instances with other objects therefore depends on how
 * those providers are scoped. The static inject methods each set one field from a value the caller
 * already holds, without going through a provider.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cache.EventBus;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.client.ClientContext;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The raw MembersInjector type is why injectMembers takes Object; the suppression silences the
 * resulting raw-type warning.
 */
@SuppressWarnings("rawtypes")
public final class VpnSetupWizardMembersInjector implements MembersInjector {
    private Provider<SettingsStore> moboSharedPrefsProvider;
    private Provider<EventBus> eventBusProvider;
    private Provider<ServiceManagerState> serviceManagerStateProvider;
    private Provider<FeatureManager> featureManagerProvider;
    private Provider<ClientContext> clientContextProvider;

    /**
     * Only stores the providers; nothing is resolved until injectMembers runs.
     */
    public VpnSetupWizardMembersInjector(
        Provider<SettingsStore> moboSharedPrefsProvider,
        Provider<EventBus> eventBusProvider,
        Provider<ServiceManagerState> serviceManagerStateProvider,
        Provider<FeatureManager> featureManagerProvider,
        Provider<ClientContext> clientContextProvider) {
        this.moboSharedPrefsProvider = moboSharedPrefsProvider;
        this.eventBusProvider = eventBusProvider;
        this.serviceManagerStateProvider = serviceManagerStateProvider;
        this.featureManagerProvider = featureManagerProvider;
        this.clientContextProvider = clientContextProvider;
    }

    @Override
    public final void injectMembers(Object vpnSetupWizardActivity) {
        // An object that is not a VpnSetupWizardActivity fails here with ClassCastException before
        // any field is set.
        VpnSetupWizardActivity activity = (VpnSetupWizardActivity) vpnSetupWizardActivity;
        // Fields are assigned in order, so a provider that throws leaves the fields after it
        // unset.
        activity.moboSharedPrefs = this.moboSharedPrefsProvider.get();
        activity.eventBus = this.eventBusProvider.get();
        activity.serviceManagerState = this.serviceManagerStateProvider.get();
        activity.featureManager = this.featureManagerProvider.get();
        activity.clientContext = this.clientContextProvider.get();
    }

    public static void injectMoboSharedPrefs(VpnSetupWizardActivity vpnSetupWizardActivity, SettingsStore moboSharedPrefs) {
        vpnSetupWizardActivity.moboSharedPrefs = moboSharedPrefs;
    }

    public static void injectEventBus(VpnSetupWizardActivity vpnSetupWizardActivity, EventBus eventBus) {
        vpnSetupWizardActivity.eventBus = eventBus;
    }

    public static void injectServiceManagerState(VpnSetupWizardActivity vpnSetupWizardActivity, ServiceManagerState serviceManagerState) {
        vpnSetupWizardActivity.serviceManagerState = serviceManagerState;
    }

    public static void injectFeatureManager(VpnSetupWizardActivity vpnSetupWizardActivity, FeatureManager featureManager) {
        vpnSetupWizardActivity.featureManager = featureManager;
    }

    public static void injectClientContext(VpnSetupWizardActivity vpnSetupWizardActivity, ClientContext clientContext) {
        vpnSetupWizardActivity.clientContext = clientContext;
    }
}
