/*
 * Connects an Android billing client to Google Play and uses it to fetch free-trial periods,
 * launch and consume purchases, reconcile local licenses with the store's purchase records and
 * cancel subscriptions. dispatchEvent must run first: it builds the client on the main thread,
 * connects, sets initialized and then has PurchaseQueryRunnable pass the owned purchases to a(int,
 * List). purchase() leaves its callback, request code and license in callbackHandler, pendingCount
 * and cachedLicense, and a(int, List) reads them when results arrive. Most store operations first
 * poll initialized through isGoogleBillingInitialized2, which gives up after about 5.5 seconds.
 */
package com.velledex.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.velledex.License;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.model.InAppPurchase;
import com.velledex.common.billing.events.BillingEvent;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public final class GooglePlayBillingProvider2 extends BaseBillingProvider implements i {
    
    /**
     * Created in dispatchEvent and package-visible so PurchaseQueryRunnable can query through it;
     * shutdown may set it back to null.
     */
    com.android.billingclient.api.b_2 billingClient;
    /**
     * Set by the connection callbacks in startServiceConnection: true after a setup response of 0,
     * false after a disconnect.
     */
    private boolean connected;
    
    /**
     * Becomes true only after the first successful connection in dispatchEvent and is never reset
     * in this class; isGoogleBillingInitialized2 polls it.
     */
    private boolean initialized = false;

    /**
     * A second call after success only reports OK to the listener. The client is always built on
     * the main thread: from a worker thread the construction is posted to the main looper and this
     * thread blocks on lock until the posted runnable notifies it. An interrupt during that wait
     * is only logged, and setup continues with whatever billingClient then holds.
     */
    @Override
    public final void dispatchEvent(final BillingEvent listener) {
        if (initialized) {
            logger.warn("GooglePlayBillingProvider.init() Google billing already initialized");
            
            if (listener != null) {
                listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
            }
            return;
        }
        
        logger.warn("GooglePlayBillingProvider.init() initializing google play billing");
        
        if (Looper.myLooper() == Looper.getMainLooper()) {
            logger.error("Already in main thread, instantiating BillingClient");
            final com.android.billingclient.api.b_2.a_2 builder = com.android.billingclient.api.b_2.a(this.context);
            builder.a = this;
            this.billingClient = builder.a();
        } else {
            final Object lock = new Object();
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    logger.error("In mainHandler, instantiating BillingClient");
                    final com.android.billingclient.api.b_2.a_2 builder = com.android.billingclient.api.b_2.a(GooglePlayBillingProvider2.this.context);
                    builder.a = GooglePlayBillingProvider2.this;
                    GooglePlayBillingProvider2.this.billingClient = builder.a();
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    logger.error("Error waiting for BillingClient");
                }
            }
            
        }
        
        // The listener hears OK only once the connection succeeds; if setup returns a non-zero
        // code this runnable never runs, initialized stays false and later calls time out in
        // isGoogleBillingInitialized2.
        startServiceConnection(new Runnable() {
            @Override
            public final void run() {
                GooglePlayBillingProvider2.this.initialized = true;
                
                if (listener != null) {
                    listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
                }
                GooglePlayBillingProvider2.this.logger.warn("GooglePlayBillingProvider.init.startServiceConnection.run() Setup successful. Querying inventory.");
                
                // Owned in-app products and subscriptions are reloaded at startup and pass through
                // a(0, list); if the connection dropped in the meantime, it reconnects before
                // querying.
                PurchaseQueryRunnable queryRunnable = new PurchaseQueryRunnable(GooglePlayBillingProvider2.this);
                if (connected) {
                    queryRunnable.run();
                } else {
                    startServiceConnection(queryRunnable);
                }
            }
        });
    }
    
    /**
     * Runs the callback at once when already connected, so a non-null callback is required on that
     * path. Otherwise it starts a connection and runs the callback only after a setup response of
     * 0. A failed setup is only logged, so the callback is dropped rather than retried.
     */
    private void startServiceConnection(final Runnable callback) {
        if (connected) {
            logger.error("GooglePlayBillingProvider.startServiceConnection() Service is connected, running executable (if not null): true");
            callback.run();
            return;
        }
        
        this.billingClient.a(new com.android.billingclient.api.d() {
            @Override
            public final void a(int responseCode) {
                logger.error("GooglePlayBillingProvider.startServiceConnection().onBillingSetupFinished() Setup finished. Response code: " + responseCode);
                
                if (responseCode != 0) {
                    logger.error("GooglePlayBillingProvider.startServiceConnection.onBillingSetupFinished() response code is not ok, returning");
                    return;
                }
                
                connected = true;
                logger.error("GooglePlayBillingProvider.startServiceConnection.onBillingSetupFinished() Service is connected, running executable (if not null): " + (callback != null));
                
                if (callback != null) {
                    callback.run();
                }
            }
            
            @Override
            public final void a() {
                logger.error("GooglePlayBillingProvider.startServiceConnection().startConnection().onBillingServiceDisconnected()");
                // A disconnect only clears the flag; the next startServiceConnection call
                // reconnects.
                connected = false;
            }
        });
    }
    
    /**
     * Adds free-trial periods to the licenses from the superclass. It sends one details query per
     * license, then waits on each query's lock in turn for at most 30000 ms, so three licenses
     * whose responses never arrive block this thread for up to 90 seconds. Licenses are returned
     * even when some responses failed or timed out; those licenses keep their earlier trial value.
     */
    @Override
    public final List<License> getLicensesFromServer(String query) {
        final List<License> licenses = super.getLicensesFromServer(query);
        if (licenses == null) {
            return null;
        }
        
        // The check here only feeds the log, but it still blocks for up to about 5.5 seconds when
        // billing is not initialized, and the queries below run regardless.
        logger.error("GooglePlayBillingProvider.getLicensesFromServer() isGoogleBillingInitialized: " + isGoogleBillingInitialized2());
        
        List<Object> locks = new ArrayList<>();
        for (int i = 0; i < licenses.size(); i++) {
            
            final License license = licenses.get(i);
            
            // one lock per query, released by its response callback
            final Object lock = new Object();
            locks.add(lock);
            
            k.a_2 builder = new k.a_2((byte) 0);
            builder.b = Collections.singletonList(license.getSku());
            
            final LicenseType type = license.getType();
            
            String skuType;
            // Both subscription license types are queried as "subs"; every other type, null
            // included, is queried as "inapp".
            if (type == LicenseType.SUBSCRIPTION || type == LicenseType.SOC_SUBSCRIPTION) {
                skuType = "subs";
            } else {
                skuType = "inapp";
            }
            
            builder.a = skuType;
            // The params object gets its own copy of the SKU list from the builder.
            k skuDetailsParams = new k();
            skuDetailsParams.a = builder.a;
            skuDetailsParams.b = new ArrayList<>(builder.b);
            
            logger.error("GooglePlayBillingProvider.querySkuDetailsAsync() starting: " + license.getProductId());
            
            this.billingClient.a(skuDetailsParams, new l() {
                @Override
                public final void a(int responseCode, List<j> skuDetailsList) {
                    logger.error("GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: " + responseCode + ", skuDetailsList null?: " + (skuDetailsList != null));
                    
                    long freeTrialPeriod = 0; //unit: millis
                    // Only a code of 0 with at least one entry sets the trial, and only the first
                    // entry is read.
                    if ((responseCode == 0) && (skuDetailsList != null) && (skuDetailsList.size() > 0)) { //initialize trial period only it found at least one item
                        final j skuDetails = skuDetailsList.get(0);
                        final String iso8601 = skuDetails.a.optString("freeTrialPeriod"); //P1W, P1D etc.
                        freeTrialPeriod = getIso8601InMillis(iso8601);
                        
                        license.setFreeTrialPeriod(freeTrialPeriod);
                        logger.error("GooglePlayBillingProvider.onSkuDetailsResponse() freeTrialPeriod: " + freeTrialPeriod);
                    } else {
                        logger.error("GooglePlayBillingProvider.onSkuDetailsResponse() error, so returning " + freeTrialPeriod);
                    }
                    
                    // Released on every response path, so the waiting loop below can move on
                    // before its timeout.
                    synchronized (lock) {
                        lock.notify();
                    }
                }
                
                // Handles a single number and unit after the leading P. P1W gives 1 * 7 * 24 *
                // 3600 * 1000 = 604800000, and P3D gives 259200000. Any other unit, such as the M
                // of P1M, and any value not starting with P give 0. The long factors keep the
                // product from overflowing int.
                private long getIso8601InMillis(final String iso8601) {
                    long millis = 0;
                    
                    if (!StringUtils.isEmpty((CharSequence) iso8601)) {
                        final char first = iso8601.charAt(0);
                        if (first == 'P') {
                            final char unit = iso8601.charAt(iso8601.length() - 1);
                            final int number = Integer.parseInt(iso8601.substring(1, iso8601.length() - 1));
                            
                            logger.error("GooglePlayBillingProvider.getIso8601InMillis() first: " + first + ", unit: " + unit + ", number: " + number);
                            if (unit == 'D') {
                                millis = number * 24L * 3600 * 1000L;
                            } else if (unit == 'W') {
                                millis = number * 7L * 24 * 3600 * 1000L;
                            }
                        }
                    }
                    
                    return millis;
                }
                
            });
            
        }
        
        for (Object lock : locks) {
            try {
                synchronized (lock) {
                    lock.wait(30000);
                }
            } catch (InterruptedException e) {
                logger.error("GooglePlayBillingProvider.getLicensesFromServer() timeout exception", e);
                // An interrupt abandons the remaining waits and returns null, even though queries
                // that already answered have updated their licenses.
                return null;
            }
        }
        
        logger.error("GooglePlayBillingProvider.getLicensesFromServer() returning licenses");
        return licenses;
    }
    
    /**
     * Starts the Google Play purchase flow for the given license.
     */
    @Override
    protected final boolean purchase(final Activity activity, final ProductForClient product, final License license, final String skuType, final int requestCode, final PurchaseCallback callback) {
        // Kept for a(int, List), which matches the purchase result against cachedLicense and
        // passes pendingCount on as the request code.
        callbackHandler = callback;
        this.pendingCount = requestCode;
        this.cachedLicense = license;
        
        // Without an initialized client, the callback hears BILLING_UNAVAILABLE right away and
        // false is returned.
        if (!isGoogleBillingInitialized2()) {
            logger.warn("purchase() GoogleBilling not initialized");
            
            if (callback != null) {
                callback.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
            return false;
        }
        
        logger.debug("purchase() flow started");
        
        final com.android.billingclient.api.e.a_2 flowParamsBuilder = new com.android.billingclient.api.e.a_2((byte) 0);
        flowParamsBuilder.a = license.getSku();
        flowParamsBuilder.b = getSkuType(skuType);
        // Only the SKU and its type are set; the remaining fields are copied from the builder as
        // it left them.
        final com.android.billingclient.api.e flowParams = new com.android.billingclient.api.e();
        flowParams.a = flowParamsBuilder.a;
        flowParams.b = flowParamsBuilder.b;
        flowParams.c = flowParamsBuilder.c;
        flowParams.d = flowParamsBuilder.d;
        flowParams.e = flowParamsBuilder.e;
        flowParams.f = flowParamsBuilder.f;
        
        // true only means the flow started with code 0; the purchase outcome arrives later through
        // a(int, List).
        final int responseCode = this.billingClient.a(activity, flowParams);
        
        return responseCode == 0;
    }
    
    /**
     * Anything other than SUBSCRIPTION_TYPE, null included, maps to "inapp".
     */
    private static String getSkuType(String skuType) {
        final String skuTypeResult;
        if (SUBSCRIPTION_TYPE.equals(skuType)) {
            skuTypeResult = "subs";
        } else {
            skuTypeResult = "inapp";
        }
        return skuTypeResult;
    }
    
    /**
     * Always returns false, reporting activity results as unhandled; data is dereferenced for the
     * log and must be non-null.
     */
    @Override
    public final boolean handleResult(int requestCode, int resultCode, final Object data) {
        logger.info("handleActivityResult() called but not used. requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data.toString());
        
        return false;
    }
    
    /**
     * Consumes the given purchase, which must be an InAppPurchase, by its token. Without
     * initialized billing, callbackHandler hears BILLING_UNAVAILABLE. A null or empty token
     * returns silently without any callback. The asynchronous result is only logged, so callers
     * never learn whether consumption succeeded.
     */
    @Override
    public final void onEventData(final Object purchaseObj) {
        
        if (!isGoogleBillingInitialized2()) {
            logger.warn("consume() GoogleBilling not initialized");
            
            if (callbackHandler != null) {
                callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
            return;
        }
        
        final InAppPurchase purchase = (InAppPurchase) purchaseObj;
        final String token = purchase.getToken();
        final String orderId = purchase.getOrderId();
        if (token == null || token.equals("")) {
            logger.error("consume() null or empty token");
            return;
        }
        logger.debug("consume() async started");
        this.billingClient.a(token, new f() {
            @Override
            public final void a(int responseCode) {
                if (responseCode != 0) {
                    // Handle the error.
                    logger.error("consume() could not consume product " + orderId + ", try again later");
                } else {
                    logger.warn("consume() consumption successful.");
                }
            }
        });
    }
    
    /**
     * Retries verification for every inactive license that still appears among the store's
     * purchases of its type. Each matching purchase is converted, checked again through
     * queryLicenses and, when at least one license comes back, written to the database. Returns
     * false if billing is not initialized, if a verification yields nothing or if a database
     * update fails. Active licenses, and inactive ones without a matching purchase, leave the
     * result true. Conversion failures skip that purchase and do not change the result.
     */
    @Override
    public final boolean validateLicenses(final List<License> licenses) {
        
        logger.warn("sync() syncPurchasesWithGooglePlay");
        if (!isGoogleBillingInitialized2()) {
            logger.warn("sync() GoogleBilling not initialized");
            return false;
        }
        
        final int size = licenses.size();
        boolean result = true;
        
        for (int i = 0; i < size; i++) {
            License l = licenses.get(i);
            if (!l.isActive()) {
                
                // The store query runs once per license, so several inactive licenses of one type
                // repeat the same query.
                final String productType = licenseTypeKey(licenses.get(i));
                final List<h> purchaseHistory = queryPurchasesByType(productType);
                
                if (purchaseHistory != null) {
                    for (final h purchase : purchaseHistory) {
                        
                        if (purchase.a().equals(l.getSku())) {
                            logger.debug("sync() license: " + l.getSku() + " was not purchased at the mmc, retrying...");
                            InAppPurchase po;
                            try {
                                po = convertPurchase(productType, purchase);
                            } catch (final Exception e) {
                                logger.error("sync() error converting purchase", e);
                                continue;
                            }
                            
                            final List<License> verifiedLicenses = this.queryLicenses(po, l);
                            if ((verifiedLicenses != null) && (verifiedLicenses.size() > 0)) {
                                logger.debug("sync() " + l.getSku() + " was purchased successfully, updating sqlite db.");
                                // The result accumulates with &=, so after one failed update it
                                // stays false for the rest of the loop.
                                result &= this.updateLicenseInDb(l);
                                if (result) {
                                    logger.debug("sync() sqlite update was successful.");
                                } else {
                                    logger.debug("sync() error updating " + l.getSku() + " in the sqlite db.");
                                }
                            } else {
                                logger.debug("sync() failed to purchase or verify " + l.getSku());
                                result = false;
                            }
                        }
                    }
                }
            }
            
        }
        
        return result;
    }
    
    /**
     * May throw JSONException: validateLicenses and a(int, List) catch it and skip the purchase,
     * while queryProvider lets it propagate through its own throws clause.
     */
    private static InAppPurchase convertPurchase(final String productType, final h purchase) throws JSONException {
        return new InAppPurchase(productType, purchase.a, purchase.b);
    }
    
    /**
     * The type goes through getSkuType, so anything other than SUBSCRIPTION_TYPE is queried as "inapp".
     */
    private List<h> queryPurchasesByType(String productType) {
        return this.billingClient.a(getSkuType(productType)).a;
    }
    
    /**
     * Cancels the subscription behind the license. It takes the token of the first owned
     * subscription with the same SKU and passes it to unsubscribe. It then sets the current time
     * as the cancellation time on the returned license with that SKU and saves it. Returns null
     * when billing is not initialized, when no subscriptions are owned or when unsubscribe returns
     * null.
     */
    @Override
    public final List<License> findLicenses(final License license) {
        
        if (!isGoogleBillingInitialized2()) {
            logger.warn("unsubscribe() GoogleBilling not initialized");
            return null;
        }
        
        logger.debug("unsubscribe() started");
        final h.a_2 result = this.billingClient.a("subs");
        final List<h> purchases = result.a;
        if ((purchases != null) && (purchases.size() > 0)) {
            // Stays null when no owned subscription matches the SKU; unsubscribe is still called
            // with it.
            String token = null;
            
            for (final h purchase : purchases) {
                if (license.getSku().equals(purchase.a())) {
                    token = purchase.c();
                    break;
                }
                
            }
            
            final List<License> licenses = unsubscribe(license, token);
            
            if (licenses == null) {
                logger.warn("unsubscribe() NULL licenses returned from MMC");
                return null;
            }
            
            // persist the unsubscribed license
            for (final License lic : licenses) {
                if (license.getSku().equals(lic.getSku())) {
                    lic.setCancellationTime(System.currentTimeMillis());
                    
                    // A failed database write is only logged; the licenses are still returned.
                    final boolean success = this.updateLicenseInDb(lic);
                    if (!success) {
                        logger.error("unsubscribe() could not update license in db after unsubscribing.");
                    }
                    
                    break;
                }
            }
            
            return licenses;
        }
        
        logger.debug("unsubscribe() no purchases to unsubscribe from");
        return null;
    }
    
    /**
     * Opens the store's subscription page for this SKU and package. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from a Context rather than from an Activity.
     */
    @Override
    public final void onLicenseUpdate(License license) {
        //https://play.google.com/store/account/subscriptions?sku=<subscription_id>&package=<package_name>
        final String url = "https://play.google.com/store/account/subscriptions?sku=" + license.getSku() + "&package=" + this.context.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
    
    /**
     * Only logs; nothing is stopped here.
     */
    @Override
    public final void onStop() {
        logger.error("purchaseAsync() This method is not supported with this billing provider");
    }
    
    @Override
    public final ProductBillingMethod getBillingMethod() {
        return ProductBillingMethod.GOOGLE_PLAY_STORE;
    }
    
    /**
     * Reconciles one license with the store's purchases of its type. With no purchases, the
     * license is saved as having none and true is returned. Every purchase up to and including the
     * first one with the license's SKU is added to savedPurchases, even purchases for other SKUs.
     * That first match sets the expiration, active state and database row, and the method ends
     * with the database result. If no purchase matches, true is returned.
     */
    @Override
    public final boolean queryProvider(License license, List<Purchase> savedPurchases) throws JSONException {
        int expireUnits;
        
        if (!isGoogleBillingInitialized2()) {
            logger.warn("updateLocalLicenseWithProvider() GoogleBilling not initialized");
            return false;
        }
        
        final List<h> purchaseHistory = queryPurchasesByType(licenseTypeKey(license));
        if (purchaseHistory == null || purchaseHistory.size() == 0) {
            logger.debug("updateLocalLicenseWithProvider()no purchases found");
            this.saveLicenseWithoutPurchase(license);
            
            return true;
        }
        
        for (final h purchase : purchaseHistory) {
            
            final Purchase up = new Purchase(license.getType(), this.context.getPackageName(), license.getProductId(), license.getSku(), purchase.c(), -1, null, null, new Date(
                    purchase.b()), new Date(license.getExpirationTime()));
            savedPurchases.add(up);
            
            if (license.getSku().equals(purchase.a())) {
                
                String genericProdType;
                
                if (licenseTypeKey(license).equals(PERPETUAL_TYPE)) {
                    expireUnits = java.util.Calendar.DATE;
                    genericProdType = PERPETUAL_TYPE;
                } else if (licenseTypeKey(license).equals(SUBSCRIPTION_TYPE)) {
                    expireUnits = java.util.Calendar.MONTH;
                    genericProdType = SUBSCRIPTION_TYPE;
                    
                    // A subscription that does not renew itself is marked as unsubscribed from now on
                    if (!purchase.c.optBoolean("autoRenewing") && license.getCancellationTime() <= 0L) {
                        license.setCancellationTime(System.currentTimeMillis());
                    }
                } else {
                    // Types other than PERPETUAL_TYPE and SUBSCRIPTION_TYPE stop here with false
                    // and the license is not written, though savedPurchases already holds the
                    // records added so far.
                    logger.error("updateLocalLicenseWithProvider() No known item type found");
                    return false;
                }
                
                // Set the expiration date to the purchase time + 1 unit (a day for in-app products, a month for subscriptions)
                final java.util.Date expDate = new java.util.Date(purchase.b());
                
                final java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(expDate);
                // With a purchase time of T ms, one DATE unit gives T + 86400000 unless a
                // daylight-saving change falls in between. One MONTH unit keeps the day of the
                // month where it exists and otherwise moves to the month's last day.
                cal.add(expireUnits, 1);
                
                final long newExpirationTime = cal.getTimeInMillis();
                license.setExpiration(newExpirationTime, true);
                
                logger.warn("updateLocalLicenseWithProvider() purchase time: {}, expirationDate {}", purchase.b(), newExpirationTime);
                
                // Active licenses are marked as active and set to update.
                if (license.isActive()) {
                    this.markLicenseActive(license);
                    license.setNeedsUpdate(true);
                    if (genericProdType.equals(PERPETUAL_TYPE)) {
                        // In-app products are consumed
                        this.onEventData(convertPurchase(PERPETUAL_TYPE, purchase));
                    }
                } else {
                    license.setNeedsUpdate(false);
                }
                
                return this.updateLicenseInDb(license);
            }
            
        }
        
        return true;
    }
    
    /**
     * Called by PurchaseQueryRunnable with owned purchases, and registered with the client builder
     * as this provider. A code of 0 with a non-empty list is matched case-insensitively against
     * cachedLicense's SKU and handed to updateAndSyncAfterPurchase with consumption on. A code of
     * 0 with a null or empty list falls to the final branch. Like every code other than 1, it then
     * reports an error to callbackHandler.
     */
    @Override
    public final void a(int responseCode, List<h> purchases) {
        
        // A purchase flow cancelled by the user is skipped without notifying anyone.
        if (responseCode == 1) {
            logger.info("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (responseCode == 0 && (purchases != null) && (purchases.size() > 0)) {
            logger.debug("onPurchasesUpdated() result is ok and has purchases");
            
            // No license was set up by purchase()
            if (this.cachedLicense == null) {
                
                if (this.callbackHandler != null) {
                    // there was an error
                    this.callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                }
                return;
            }
            
            // Only the first SKU match is converted; a conversion failure ends the search rather
            // than trying later entries.
            InAppPurchase matchedPurchase = null;
            
            for (final h purchase : purchases) {
                
                if ((purchase != null) && purchase.a().equalsIgnoreCase(this.cachedLicense.getSku())) {
                    try {
                        matchedPurchase = convertPurchase(licenseTypeKey(this.cachedLicense), purchase);
                        break;
                    } catch (final Exception e) {
                        logger.error("onPurchasesUpdated() error converting purchase", e);
                        matchedPurchase = null;
                        break;
                    }
                    
                }
            }
            
            if (matchedPurchase == null) {
                logger.error("onPurchasesUpdated() failed to parse purchase data.");
                if (this.callbackHandler != null) {
                    // there was an error
                    this.callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
                }
                return;
            }
            
            // The callback and request code stored by purchase() go along with the matched
            // purchase.
            this.updateAndSyncAfterPurchase(matchedPurchase, this.cachedLicense, this.callbackHandler, true, this.pendingCount);
            
        } else if (responseCode == 7) {
            logger.debug("onPurchasesUpdated() user already owns the license");
            if (this.callbackHandler != null) {
                // there was an error
                this.callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
            }
        } else {
            
            logger.warn("onPurchasesUpdated() got unknown resultCode: " + responseCode);
            // handle failure to purchase
            if (this.callbackHandler != null) {
                // there was an error
                this.callbackHandler.onPurchaseResult(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
            }
        }
        
    }
    
    @Override
    public final void updateAndSyncAfterPurchase(InAppPurchase purchase, License license, PurchaseCallback callback, boolean consume, int requestCode) {
        // A subscription purchase clears the unsubscribe time and the stored licenses to resubscribe.
        if (SUBSCRIPTION_TYPE.equals(licenseTypeKey(license))) {
            // Acts on cachedLicense; when called from a(int, List) that is the same object as the
            // license argument.
            this.cachedLicense.setCancellationTime(0L);
            this.settings.remove(PreferenceKey.LICENSES_TO_RESUBSCRIBE);
        }
        
        super.updateAndSyncAfterPurchase(purchase, license, callback, consume, requestCode);
    }
    
    /**
     * Polls initialized every 500 ms, and the counter breaks the loop after the 11th sleep. An
     * uninitialized client therefore costs about 5500 ms before false is returned. An interrupt
     * during a sleep is only logged, and the loop keeps counting.
     */
    private boolean isGoogleBillingInitialized2() {
        int counter = 0;
        while (!this.initialized) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.error("error", e);
            }
            
            if ((++counter) > 10) {
                break;
            }
        }
        
        if (!this.initialized) {
            logger.error("isGoogleBillingInitialized() google billing was not initialized.");
        }
        
        return this.initialized;
    }
    
    @Override
    public final void shutdown() {
        super.shutdown();
        
        logger.debug("terminate() Destroying the manager.");
        
        if (this.billingClient != null) {
            
            // b() is called and the field cleared only when a() returns true; otherwise the
            // reference stays set, and initialized is left unchanged either way.
            if (this.billingClient.a()) {
                this.billingClient.b();
                this.billingClient = null;
            }
            
        }
        
    }
    
    /**
     * Package-private, so instances are created from within this package; every dependency is
     * passed to BaseBillingProvider.
     */
    GooglePlayBillingProvider2(final Context context, final ClientContext clientContext, final DataUsageDataSourceFactory dataUsageDataSourceFactory, final SettingsStore settingsStore,
                               BillingManagerFactory bmf, ProductCategory productCategory, PlatformRestrictions restrictions) {
        super(context, clientContext, dataUsageDataSourceFactory, settingsStore, bmf, productCategory, restrictions);
    }
    
}
