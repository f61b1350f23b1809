package com.velledex.billing.google;

import android.content.Context;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.common.billing.setup.BillingSetup;
import com.velledex.common.billing2.BillingProviderFactory;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.SettingsStore;

/**
 * Makes the licence manager for a billing method. The product is sold through Google Play, so it
 * is the Play Billing Library provider for Secure Wi-Fi, whatever method was asked for (the
 * product manager drops one that reports another method). The provider is handed out set up
 * (connected to Play), ready to answer; built on a screen, it runs its purchase flows from it.
 */
public class GooglePlayBillingProviderFactory implements BillingProviderFactory {

    private final Context context;
    private final ClientContext clientContext;
    private final DataUsageDataSourceFactory dataUsageDataSourceFactory;
    private final SettingsStore settingsStore;
    private final BillingSetup setup;
    private final PlatformRestrictions restrictions;

    public GooglePlayBillingProviderFactory(Context context, ClientContext clientContext, DataUsageDataSourceFactory dataUsageDataSourceFactory,
            SettingsStore settingsStore, BillingSetup setup, PlatformRestrictions restrictions) {
        this.context = context;
        this.clientContext = clientContext;
        this.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
        this.settingsStore = settingsStore;
        this.setup = setup;
        this.restrictions = restrictions;
    }

    @Override
    public LicenseManager create(ProductBillingMethod billingMethod, boolean isDryRun) {
        GooglePlayBillingProvider2 provider = new GooglePlayBillingProvider2(context, clientContext, dataUsageDataSourceFactory, settingsStore,
                setup.createManagerFactory(isDryRun), ProductCategory.SECURE_WIFI, restrictions);
        provider.dispatchEvent(null);
        return provider;
    }
}
