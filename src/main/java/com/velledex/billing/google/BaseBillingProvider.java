package com.velledex.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.billing2.ProviderLicenseManager;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

/**
 * Base of the Google Play billing providers: a licence manager whose provider is Google Play. A
 * purchase runs the provider's flow from the activity that built it; results reach the purchase
 * callback with the licences they left.
 */
public abstract class BaseBillingProvider extends ProviderLicenseManager {

    protected final Logger logger = LoggerProvider.INSTANCE.getLogger(getClass().getName());

    protected final Context context;

    protected BaseBillingProvider(Context context, ClientContext clientContext, DataUsageDataSourceFactory dataUsageDataSourceFactory,
            SettingsStore settingsStore, BillingManagerFactory billingManagerFactory, ProductCategory productCategory,
            PlatformRestrictions restrictions) {
        super(clientContext, dataUsageDataSourceFactory, settingsStore, billingManagerFactory, productCategory);
        this.context = context;
    }

    /** Starts the provider's purchase flow for the licence from the activity. */
    protected abstract boolean purchase(Activity activity, ProductForClient product, License license, String itemType,
            int requestCode, PurchaseCallback callback);

    @Override
    public final boolean purchase(ProductForClient product, License license, String itemType, int requestCode, PurchaseCallback callback) {
        return purchase(context instanceof Activity ? (Activity) context : null, product, license, itemType, requestCode, callback);
    }

    @Override
    protected final void dispatchResult(PurchaseCallback callback, BillingResponse response, HandlerFilter<Void, List<License>> licenses) {
        if (callback != null) {
            callback.onPurchaseResult(response, licenses.func(null));
        }
    }

    /** Licences are read afresh on each getLicenses2, so there is nothing to refresh here. */
    @Override
    public void refresh() {
    }

    /**
     * Marks a licence the provider found paid: it cannot be bought again, and its expiration is
     * the one last checked.
     */
    protected final void markLicenseActive(License license) {
        license.availableForPurchase = false;
        updateExpirationState(license);
    }

    /** Resets a licence the provider holds no purchase for and stores it. */
    protected final boolean saveLicenseWithoutPurchase(License license) {
        resetLicense(license);
        return updateLicenseInDb(license);
    }

    protected final BillingResponse getResponseCodeFromBundle(Bundle bundle) {
        return BillingResponse.fromCode(bundle.getInt(RESPONSE_CODE_KEY));
    }

    protected final BillingResponse getResponseCodeFromIntent(Intent intent) {
        return BillingResponse.fromCode(intent.getIntExtra(RESPONSE_CODE_KEY, 0));
    }
}
