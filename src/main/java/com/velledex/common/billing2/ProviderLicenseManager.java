/*
 * Adds a check against an external billing provider to the shared license sync. getLicenses2 reads
 * licenses while keeping stored expirations, then queries the provider through the subclass's
 * queryProvider for each license using this manager's billing method when an update is due. The
 * outcomes decide whether the full list or null is returned, and provider purchases collected
 * along the way are reported in the background. resetLicense and updateExpirationState record
 * expirations under the same settings keys that isExpirationChanged reads.
 */
package com.velledex.common.billing2;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * License manager that verifies licenses with an external billing provider.
 */
public abstract class ProviderLicenseManager extends LicenseManager {

    public Logger subscriptionLog = LoggerProvider.INSTANCE.getLogger(ProviderLicenseManager.class.getName());

    public ProviderLicenseManager(ClientContext licenseStore, DataUsageDataSourceFactory dataSourceFactory, SettingsStore settings, BillingManagerFactory billingSettings, ProductCategory productCategory) {
        super(licenseStore, dataSourceFactory, settings, billingSettings, productCategory);
    }

    /**
     * Resets the license so that it can be purchased again.
     */
    protected final void resetLicense(License invalidatedLicense) {
        subscriptionLog.warn("reseting license: " + invalidatedLicense.licenseId);
        // Because the new expiration is also recorded in settings, a later isExpirationChanged
        // check on this same expiration returns false.
        invalidatedLicense.setExpiration(System.currentTimeMillis(), true);
        invalidatedLicense.availableForPurchase = true;
        invalidatedLicense.cancelTime = 0;
        updateExpirationState(invalidatedLicense);
    }


    @Override
    public final List<License> getLicenses2(String productId, boolean needUpdate) {

        List<License> retVal = null;

        // Passing false keeps stored expirations over the server's, and the override below also
        // carries providerExpiration across.
        retVal = super.getLicensesWithSync(productId, needUpdate, false);
        if(retVal != null) hasExpiredLicense(retVal);

        subscriptionLog.warn("getLicenses - forceUpdate: {} licenses count: {}", needUpdate, retVal != null ? retVal.size() : 0);

        boolean forceUpdate = settings.getBoolean(PreferenceKey.FORCE_UPDATE_LICENSE);
        // With no licenses and no forced update, null is returned unless UPGRADE_SERVICE_PLAN_FIX
        // is set, in which case processing continues.
        if (retVal == null && !forceUpdate) {
            subscriptionLog.warn("nonQueryable license active or no license available");
            if(!settings.getBoolean(PreferenceKey.UPGRADE_SERVICE_PLAN_FIX)) {
                return retVal;
            }
        }

        boolean updateVerifyDate = false;
        List<Purchase> newPurchases = new ArrayList<>();

        for(License license : retVal) {
            if (license.billingMethod != getBillingMethod()) {
                continue;
            }

            // A license is queried when the caller asked for an update, when the preference forces
            // one, or when it is expired with a positive expiration that differs from the one
            // recorded.
            if(needUpdate || ((license.isExpired() && license.expiration > 0) && isExpirationChanged(license)) || forceUpdate) {
                subscriptionLog.warn("Querying provider for: {}", license.displayName);
                try {
                    if (queryProvider(license, newPurchases)) {
                        subscriptionLog.warn("added to local DB: {}", license.sku);
                        updateVerifyDate = true;
                    } else {
                        subscriptionLog.error("could not update with provider: {}", license);
                        // A single provider refusal discards the whole list.
                        return null;
                    }
                } catch (Exception ex) {
                    // hasExpiredLicense is true when at least one license is still unexpired. In
                    // that case the stored list is returned despite the error; otherwise null is
                    // returned.
                    if (!hasExpiredLicense(retVal)) {
                        subscriptionLog.warn("Error calling provider, local licenses expired", ex);
                        return null;
                    } else {
                        subscriptionLog.warn("Error calling provider, using local licenses", ex);
                        return retVal;
                    }
                }
            }
        }

        // Stamped only when at least one provider query succeeded.
        if(updateVerifyDate) {
            subscriptionLog.warn("Setting new provider service plan verify date: from {}  to  {}", settings.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE), System.currentTimeMillis());
            settings.putLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE, System.currentTimeMillis());
        }

        // Collected purchases are reported only while reportPending is true, meaning the last
        // database check in getLicensesWithSync found no stored licenses.
        if(reportPending && newPurchases.size() > 0) {
            subscriptionLog.warn("reportPurchases. Size: {}", newPurchases.size());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    billingSettings.reportPurchases(newPurchases);
                }
            });
        }

        return retVal;
    }

    protected abstract boolean queryProvider(License license, List<Purchase> purchases2) throws Exception;

    @Override
    protected final void syncLicenseFromDb(License mmcLic, License dbLicense, boolean useMMCExpiration) {
        super.syncLicenseFromDb(mmcLic, dbLicense, useMMCExpiration);
        // A non-zero stored providerExpiration always replaces the server license's value, and a
        // mismatch with the server expiration is only logged.
        if (dbLicense.providerExpiration != 0L) {
            if(dbLicense.providerExpiration != mmcLic.expiration) {
                subscriptionLog.warn("lastExp: db mmc expiration date mismatch");
            }

            subscriptionLog.warn("LastExp: transfering for : {} date: {}", dbLicense.displayName, dbLicense.providerExpiration);
            mmcLic.providerExpiration = dbLicense.providerExpiration;
        }
    }

    /**
     * Types other than 100, 200 and 300 record nothing.
     */
    protected final void updateExpirationState(License license) {
        switch(license.type) {
            case 200:
            case 300: {
                settings.putLong(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED, license.expiration);
                return;
            }
            case 100: {
                settings.putLong(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED, license.expiration);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Returns true as soon as one license is not expired, and false for an empty list or when
     * every license is expired.
     */
    private static boolean hasExpiredLicense(List<License> licenses) {
        boolean hasExpired = false;
        for(License license : licenses) {
            if(!license.isExpired()) {
                hasExpired = true;
                break;
            }
        }
        return hasExpired;
    }
}
