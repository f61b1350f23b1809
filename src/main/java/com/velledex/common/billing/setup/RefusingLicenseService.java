package com.velledex.common.billing.setup;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.model.InAppPurchase;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

/**
 * Stand-in for the management server's licence service, which cannot be had here: it refuses
 * every call. No products or licences come from it, a purchase or unsubscribe is not recorded
 * (null), and a reset is not done (false). The agent NAI is the one the console registration
 * sends (the user's e-mail).
 */
public class RefusingLicenseService implements BillingSetup, BillingManagerFactory {

    private static final Logger LOG = LoggerProvider.INSTANCE.getLogger(RefusingLicenseService.class.getSimpleName());

    private final SettingsStore settings;
    private final boolean dryRun;

    public RefusingLicenseService(SettingsStore settings, boolean dryRun) {
        this.settings = settings;
        this.dryRun = dryRun;
    }

    @Override
    public BillingManagerFactory createManagerFactory(boolean isDryRun) {
        return new RefusingLicenseService(settings, isDryRun);
    }

    @Override
    public boolean isDryRun() {
        return dryRun;
    }

    @Override
    public String getCurrentNai() {
        return settings.getString(PreferenceKey.USERS_EMAIL);
    }

    @Override
    public List<ProductForClient> getProducts(ProductCategory category, SettingsStore preferences) {
        LOG.warn("licence service refused: products of {}", category);
        return null;
    }

    @Override
    public List<License> getLicenses(String productId) {
        LOG.warn("licence service refused: licences of {}", productId);
        return null;
    }

    @Override
    public List<License> submitPurchase(License license, InAppPurchase purchase) {
        LOG.warn("licence service refused: purchase of {}", license.licenseId);
        return null;
    }

    @Override
    public void reportPurchase(License license) {
        LOG.warn("licence service refused: report of {}", license.licenseId);
    }

    @Override
    public void reportPurchases(List<Purchase> purchases) {
        LOG.warn("licence service refused: report of {} purchases", purchases.size());
    }

    @Override
    public List<License> unsubscribe(String productId, String licenseId, String purchaseToken) {
        LOG.warn("licence service refused: unsubscribe of {}", licenseId);
        return null;
    }

    @Override
    public void setExpiration(License license, long expiration) {
        LOG.warn("licence service refused: expiration of {}", license.licenseId);
    }

    @Override
    public boolean resetClient() {
        return false;
    }
}
