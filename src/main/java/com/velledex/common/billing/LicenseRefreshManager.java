/*
 * Decides when licenses are fetched again through the product manager, and after a fetch looks for
 * expired licenses that are due a resubscribe attempt. The constructor picks a pre-expiration
 * check interval from config, depending on whether any billing method is ITUNES. refreshLicenses
 * forces a fresh fetch on start or once the stored service plan verify date is older than the
 * configured number of days. onLicenseRefresh then walks the returned licenses and acts on the
 * first one due a resubscribe. Attempt timing and the communication error flag are shared with
 * later calls through the SettingsStore preferences.
 */
package com.velledex.common.billing;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.license.LicenseHolder;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.common.billing.provider.exception.BillingException;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class LicenseRefreshManager {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(LicenseRefreshManager.class.getSimpleName());
    private final ProductManager billingManager;
    private final SettingsStore preferences;
    private final DataUsageDataSourceFactory settings;

    private ResubscribeTracker licenseChecker;
    private static long lastCheckTimeMillis = -1L;
    private static long lastRefreshTimeMillis = -1L;
    private boolean iTunesBilling = false;
    private long checkIntervalMillis = 0L;

    public LicenseRefreshManager(ProductManager billingManager, SettingsStore preferences, DataUsageDataSourceFactory dataSource) {
        this.billingManager = billingManager;
        // The loop stops at the first ITUNES method, which selects the iTunes interval; with no
        // ITUNES method the general interval is set below.
        for (ProductBillingMethod method : billingManager.getBillingMethods())
        {
            if (method.equals(ProductBillingMethod.ITUNES))
            {
                log.warn("ITUNES billing available");
                iTunesBilling = true;
                this.checkIntervalMillis = MoboConfigInstance.get().getGlobal()
                        .getiTuneslicenseCheckIntervalBeforeExpirationInMillis();
                break;
            }
        }
        if (!iTunesBilling)
        {
            this.checkIntervalMillis = MoboConfigInstance.get().getGlobal()
                    .getLicenseCheckIntervalBeforeExpirationInMillis();
        }
        this.preferences = preferences;
        this.settings = dataSource;
        this.licenseChecker = new ResubscribeTracker(preferences);
    }

    public final LicenseHolder refreshLicenses(final boolean onStart) throws BillingException
    {

        log.warn("RefreshManager: refreshLicenses");
        // onStart forces a refresh whatever the interval, but shouldRefreshLicense is still
        // evaluated first because it sits on the left of the OR.
        boolean refreshLicenses = shouldRefreshLicense() || onStart;
        LicenseHolder liceseHolder = billingManager.getProductHolder(refreshLicenses);
        return liceseHolder;
    }

    // A refresh is due once the service plan check interval has passed since the last verification
    private boolean shouldRefreshLicense()
    {
        log.warn("RefreshManager: shouldRefreshLicense");
        // Example: with 7 days the interval is 604,800,000 ms, so a verify date 8 days old
        // (691,200,000 ms ago) exceeds it and returns true.
        int servicePlanCheckIntervalDays = MoboConfigInstance.get().getGlobal().getServicePlanCheckIntervalDays();
        long lastVerifyDate = preferences.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE);
        long timeSinceVerify = System.currentTimeMillis() - lastVerifyDate;
        long checkIntervalMillis = TimeUnit.DAYS.toMillis(servicePlanCheckIntervalDays);
        if (timeSinceVerify > checkIntervalMillis) {
            log.warn("SMF checkInterval exceeded, update");
            return true;
        }
        return false;
    }


    public final void onLicenseRefresh(final LicenseHolder licenseAndOfferHolder)
    {


        log.warn("RefreshManager: onLicenseRefresh");
        Set<ProductForClient> availableProducts = licenseAndOfferHolder.products;
        List<License> licenses = licenseAndOfferHolder.licenses;

        // If products or licenses are missing, processing continues only when permission is
        // present, products were not retrieved and the never-ask preference is unset; otherwise it
        // returns here.
        if (availableProducts == null || licenses == null) {
            boolean havePermission = !licenseAndOfferHolder.permissionMissing;
            boolean productsRetrieved = licenseAndOfferHolder.productsRetrieved;
            boolean neverAskForPermission = preferences.getBoolean(PreferenceKey.NEVER_ASK_READ_PHONE_STATE_PERMISSION);
            if (!havePermission || productsRetrieved || neverAskForPermission) {
                log.warn("No products or licenses available for this client.");
                return;
            } else {
                log.warn("Allowing Add Security to initialize, havePermission={}, productsRetrieved={}, neverAskForPermission={}",
                        Boolean.FALSE,
                        productsRetrieved,
                        neverAskForPermission);
            }
        }


        // The tracker reads the pending state and the RESUBSCRIBE_TIME and RESUBSCRIBE_COMM_ERROR
        // values from the same preferences this class writes.
        ResubscribeTracker clientIsManagedProvider = new ResubscribeTracker(preferences);

        // Licenses can still be null after the branch above when that branch lets processing
        // continue, so this guard stops the loop from running on null.
        if (licenses == null) {
            return;
        }

        for (final License license : licenses) {

            boolean shouldResubscribe = false;
            // Only active licenses whose expiration time has passed are candidates for resubscription
            if ((license.status == 200 || license.status == 300) && license.expiration > 0L
                    && System.currentTimeMillis() > license.expiration) {
                long licenseResubscribeAttemptIntervalInMillis = MoboConfigInstance.get().getGlobal()
                        .getLicenseResubscribeAttemptIntervalInMillis();
                long communicationErrorRetryIntervalInMillis = MoboConfigInstance.get().getGlobal()
                        .getCommunicationErrorRetryIntervalInMillis();
                long timeSinceAttempt = System.currentTimeMillis()
                        - clientIsManagedProvider.preferences.getLong(PreferenceKey.RESUBSCRIBE_TIME);
                // AND binds tighter than OR, so the comm error flag only unlocks the shorter retry
                // interval. A zero RESUBSCRIBE_TIME means no attempt is stored, which lets the
                // first attempt through. Example: with an attempt interval of 3,600,000 ms, a
                // retry interval of 300,000 ms and a last attempt 600,000 ms ago, the result is
                // true only if the comm error flag is set. A license must also be pending
                // resubscribe.
                boolean intervalReached = clientIsManagedProvider.isPendingResubscribe(license)
                        && (clientIsManagedProvider.preferences.getLong(PreferenceKey.RESUBSCRIBE_TIME) == 0L
                        || timeSinceAttempt >= licenseResubscribeAttemptIntervalInMillis
                        || clientIsManagedProvider.preferences.getBoolean(PreferenceKey.RESUBSCRIBE_COMM_ERROR)
                        && timeSinceAttempt >= communicationErrorRetryIntervalInMillis);
                ResubscribeTracker.LOG.warn("ResubscribeIntervalReached: {} timesinceAttempt: {}, comm error: {}",
                        intervalReached, timeSinceAttempt,
                        clientIsManagedProvider.preferences.getBoolean(PreferenceKey.RESUBSCRIBE_COMM_ERROR));
                shouldResubscribe = intervalReached;
            }

            if(shouldResubscribe){
                ResubscribeTracker.LOG.warn("shouldResubscribe: true for {}", license.name);
            }

            if (shouldResubscribe) {

                log.warn("ResubscribeManager clientProvider resubscribe detected: {}", license.provider);

                final PurchaseCallback callback = new PurchaseCallback() {
                    @Override
                    public final void onPurchaseResult(final BillingResponse result, final List<License> purchases) {

                        log.warn("RefreshManager puchase finished: {}, message: {} code: {}", license.provider, result.systemMessage, result.systemCode);
                        // The callback clears the comm error flag on every result, success or not.
                        preferences.setBoolean(PreferenceKey.RESUBSCRIBE_COMM_ERROR, false);
                        if(result.equals(BillingResponse.BILLING_RESPONSE_RESULT_OK)) {
                            log.warn("Resubscribe completed successfully");
                        }
                        if (completionListener != null) {
                            completionListener.callback(Boolean.TRUE);
                        }
                    }
                };
                // The attempt time is stored before the provider lookup, so a failed lookup still
                // counts as an attempt and delays the next one by the attempt interval.
                preferences.setLong(PreferenceKey.RESUBSCRIBE_TIME, System.currentTimeMillis());
                log.warn("RefreshManager: resubscribing: {}",license.provider);

                LicenseManager billingProvider = billingManager.getBillingProvider(license.billingMethod);
                if (billingProvider == null) {
                    ProductManager.LOG.error("could not get billing provider for billing method {} in order to purchaseAsync", license.billingMethod);
                    // With no provider for the license's billing method, the callback gets
                    // BILLING_UNAVAILABLE with null purchases.
                    callback.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                    return;
                }
                billingProvider.onStop();
                // Returning here ends the loop, so each call acts on at most one license that is
                // due a resubscribe.
                return;

            }
        }
    }

}
