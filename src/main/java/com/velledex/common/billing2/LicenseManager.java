/*
 * Keeps a local database of licenses in step with a billing server, and drives purchase follow-up
 * for subclasses that supply the provider-specific steps. getLicensesWithSync reads stored
 * licenses under a process-wide lock and decides, from expirations and emptiness, whether to ask
 * the server. It then merges server licenses with stored ones and creates or updates rows.
 * updateAndSyncAfterPurchase sets new expirations locally and can hand the purchase to
 * queuePurchase, which submits it on a background thread and passes the outcome to dispatchResult.
 * Database access shares one static LOCK, and background work shares one executor that shutdown
 * stops.
 */
package com.velledex.common.billing2;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ResubscribeTracker;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.common.billing.model.InAppPurchase;
import com.velledex.common.billing.events.BillingEvent;
import com.velledex.common.billing.license.PurchaseCallback;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.logging.LoggerProvider;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public abstract class LicenseManager {

    protected Logger log = LoggerProvider.INSTANCE.getLogger(LicenseManager.class.getName());
    protected final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
    /**
     * Static, so every LicenseManager instance in the process serializes its database work on this
     * one object. Java monitors are reentrant, which lets a method holding it call helpers that
     * lock it again.
     */
    protected static final Object LOCK = new Object();
    protected License cachedLicense = null;
    protected int pendingCount;
    protected PurchaseCallback callbackHandler;
    /**
     * When set, it is notified through invokeResetCallback after a license row is successfully
     * created or updated.
     */
    public ProductManager changeListener;
    protected LicenseDataSource licenseDataSource;
    protected BillingManagerFactory billingSettings;
    public ProductCategory productCategory;
    /**
     * Single thread, so purchase reports and queued purchases run one at a time in submission
     * order.
     */
    protected ExecutorService executor;
    /**
     * Cleared once stored licenses are found and set when none are. ProviderLicenseManager reports
     * newly found provider purchases only while this is true.
     */
    protected boolean reportPending = true;
    public SettingsStore settings;
    protected ClientContext licenseStore;
    public static String PERPETUAL_TYPE = BillingManagerFactory.LICENSE_TYPE_PERPETUAL;
    public static String SUBSCRIPTION_TYPE = BillingManagerFactory.LICENSE_TYPE_SUBSCRIPTION;

    public LicenseManager(ClientContext licenseStore, DataUsageDataSourceFactory dataSourceFactory, SettingsStore settings, BillingManagerFactory billingSettings, ProductCategory productCategory) {
        super();
        this.licenseStore = licenseStore;
        this.settings = settings;
        this.licenseDataSource = dataSourceFactory.getLicenseDataSource();
        this.billingSettings = billingSettings;
        this.productCategory = productCategory;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
    * Stops the executor and interrupts any running tasks.
    */
    public void shutdown() {
        // Interrupts a running task and drops queued ones. Any later execute, such as from
        // queuePurchase or a license read that reports a purchase, is rejected with
        // RejectedExecutionException.
        executor.shutdownNow();
    }

    public abstract void refresh();

    public void onLicenseUpdate(License lic) {

    }

    /**
     * getLicensesWithSync calls this for each subscription license marked resubscribed, and it
     * records that license through a ResubscribeTracker built on the shared settings.
     */
    public void onLicenseRefresh(License lic) {
        new ResubscribeTracker(settings).addResubscribe(lic);
    }

    /**
     * Initiate a request to purchase, upgrade, or downgrade the current license.
     * @param newLicense - the product to purchase
     * @param oldLicense - the current license
     * @param extraParams - extra parameters for the provider
     * @param numberLicence - number of licenses to purchase
     * @param callback - the callback to notify
     * @return boolean - the success state of the request to initiate the purchase.
     */
    public abstract boolean purchase(ProductForClient newLicense, License oldLicense, String extraParams, int numberLicence, PurchaseCallback callback);

    /**
     * Initiate a request to handle the result of a purchase request.
     * @param requestCode - the request code
     * @param resultCode - the result code
     * @param data - the result data
     * @return boolean - the success state of the purchase.
     */
    public abstract boolean handleResult(int requestCode, int resultCode, Object data);

    /**
     * Initiate a request to validate a license's fields.
     *
     * @param licenses - the list of licenses to validate
     *
     * @return the success state of the license validation request.
     */
    public abstract boolean validateLicenses(List<License> licenses);

    /**
     * Initiate a request to dispatch a product update event.
     *
     * @param event - the event to dispatch
     */
    public abstract void dispatchEvent(BillingEvent event);

    /**
     * Delivers a billing response and its licenses to the callback.
     */
    protected abstract void dispatchResult(PurchaseCallback callback, BillingResponse response, HandlerFilter<Void, List<License>> e);

    /**
     * Perform any cleanup when stopping.
     */
    public abstract void onStop();

    /**
     * Handles data passed back to callback methods.
     */
    public abstract void onEventData(Object data);

    public abstract ProductBillingMethod getBillingMethod();

    /**
     * The null check runs on the caller's thread, so a missing purchase fails there rather than
     * inside the background task.
     */
    protected void queuePurchase(final InAppPurchase purchase, final License request, final PurchaseCallback callback, final int activity) {

        if (purchase == null) {
            throw new NullPointerException("purchase cannot be null.");
        }

        executor.execute(new Runnable() {
            @Override
            public final void run() {
                BillingResponse callBack = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
                // A non-empty server reply is written back with update-or-create for each license.
                List<License> licenses = LicenseManager.this.queryLicenses(purchase, request);
                if(licenses != null && licenses.size() > 0) {
                    callBack = BillingResponse.BILLING_RESPONSE_RESULT_OK;
                    if(!LicenseManager.this.updateLicensesInDb(licenses)) {
                        LicenseManager.this.log.error("could not update licenses in db.");
                    }
                }
                else {
                    // A null or empty server reply still reports OK, carrying the licenses
                    // currently stored for the request's product instead.
                    callBack = BillingResponse.BILLING_RESPONSE_RESULT_OK;
                    licenses = LicenseManager.this.getLicensesFromDb(request.productId);
                }

                // The callback is first invoked with null, and only then does the result go to
                // dispatchResult through notifyCallback.
                if(callback != null) {
                    callback.callback(null);
                }
                LicenseManager.this.notifyCallback(callback, callBack, licenses);
            }
        });
    }

    /**
     * Maps numeric license types: 100 to PERPETUAL_TYPE, 200 and 300 both to SUBSCRIPTION_TYPE,
     * and anything else to null.
     */
    public static String licenseTypeKey(License license) {
        switch(license.type) {
            case 100: {
                return LicenseManager.PERPETUAL_TYPE;
            }
            case 200: {
                return LicenseManager.SUBSCRIPTION_TYPE;
            }
            case 300: {
                return SUBSCRIPTION_TYPE;
            }
            default: {
                return null;
            }
        }
    }

    public final void notifyCallback(PurchaseCallback callback, BillingResponse response, List<License> lic) {
        // The list is wrapped so that dispatchResult receives a HandlerFilter whose func returns
        // the list whatever it is given.
        dispatchResult(callback, response, new LicenseManager.ListResult(lic));
    }

    public static String getEmptyString() {
        return "";
    }

    public final List<License> queryLicenses(InAppPurchase p, License source) {
        // Passes the request license first and the purchase second to
        // billingSettings.submitPurchase.
        return billingSettings.submitPurchase(source, p);
    }

    /**
     * Compares the expiration with the last value recorded for its kind: types 200 and 300 share
     * one key, and type 100 uses another. Other types compare against -1. Example: type 200 with
     * 5000 stored and expiration 5000 gives false, while expiration 6000 gives true.
     */
    protected final boolean isExpirationChanged(License lic) {
        long lastChecked = 0;
        switch(lic.type) {
            case 200:
            case 300: {
                lastChecked = settings.getLong(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED);
                break;
            }
            case 100: {
                lastChecked = settings.getLong(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED);
                break;
            }
            default: {
                lastChecked = -1;
                break;
            }
        }
        return lastChecked != lic.expiration;
    }

    public List<License> getLicenses2(String productId, boolean needUpdate) {
        return getLicensesWithSync(productId, needUpdate, true);
    }

    public final List<License> getLicensesWithSync(String productId, boolean needUpdate, boolean useMMCExpiration) {
        // With this preference set, no lookup happens and the caller gets null, not an empty list.
        if (settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED))
            return null;

        boolean needCreate = false;
        List<License> dbLicenses = null;

        // The first pass only reads and decides. An expired license whose expiration differs from
        // the recorded one raises needUpdate, while an empty database sets needCreate and clears
        // needUpdate.
        synchronized(LicenseManager.LOCK) {
            dbLicenses = getLicensesFromDb(productId);
            if(dbLicenses != null && dbLicenses.size() > 0) {
                reportPending = false;
                log.warn("licenses from db: " + dbLicenses.size());
                for(License l : dbLicenses) {
                    log.debug(l.toString());
                    // Only expired licenses with a positive expiration are checked, so an
                    // expiration of 0 never forces a server refresh.
                    if(l.isExpired() && l.expiration > 0) {
                        if(this.isExpirationChanged(l)) {
                            needUpdate = true;
                        }
                    }

                    // Only the PURCHASE report type starts work, and it runs on the executor so
                    // the read is not held up by the network call. Other report types do nothing.
                    if(l.reportType != License.ReportType.NOT_NEEDED) {
                        switch(l.reportType) {
                            case PURCHASE: {
                                log.warn("Reporting purchase to MMC");
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        billingSettings.reportPurchase(l);
                                    }
                                });
                            }
                        }
                    } else {
                        log.debug("Reporting not needed for: {}", l.displayName);
                    }
                }
            }
            else {
                log.warn("no licenses found in DB, getting them from server.");
                reportPending = true;
                needCreate = true;
                needUpdate = false;
            }
        }

        log.warn("getLicenses(String productId) needCreate: " + needCreate + ", needUpdate: " + needUpdate + ", useMMCExpiration: " + useMMCExpiration);
        if(needCreate || needUpdate) {
            // The server call runs outside the lock, so other threads can use the database
            // meanwhile.
            List<License> serverLicenses = getLicensesFromServer(productId);
            synchronized(LicenseManager.LOCK) {
                // The database is read again because another thread may have filled it while the
                // lock was released. If rows now exist, needCreate drops to false, and without
                // needUpdate the stored rows are returned as they are.
                dbLicenses = getLicensesFromDb(productId);
                if(needCreate) {
                    needCreate = dbLicenses == null || dbLicenses.size() <= 0;
                    reportPending = needCreate;
                }

                if(needCreate || needUpdate) {
                    if(serverLicenses != null && serverLicenses.size() > 0) {
                        log.warn("licenses from server: {}", serverLicenses.size());

                        // Server licenses are matched to stored ones by licenseId, ignoring case,
                        // so stored data can be carried over before writing. The inner break stops
                        // at the first match.
                        for(License l : serverLicenses) {
                            if(dbLicenses != null && dbLicenses.size() > 0) {
                                for(License l2 : dbLicenses) {
                                    if (l2.licenseId.equalsIgnoreCase(l.licenseId)) {
                                        syncLicenseFromDb(l, l2, useMMCExpiration);

                                        if(needsResubscribe(l)) {
                                            l.resubscribed = true;
                                            l.cancelTime = 0L;
                                        }
                                        break;
                                    }
                                }
                            }

                            log.debug(l.toString());
                            // Types 200 and 300 count as subscriptions, and those marked
                            // resubscribed, by the server or by needsResubscribe, go to
                            // onLicenseRefresh.
                            if(l.type == 200 || l.type == 300) {
                                log.warn("Subscription license: {} resubscribed: {} ", l.licenseId, l.resubscribed);
                                if(l.resubscribed) {
                                    // add to resubscription list
                                    log.warn("Adding local icense: {} to resubscribe list", l.licenseId);
                                    onLicenseRefresh(l);
                                }
                            }

                            // On first fill each server license is inserted; otherwise each is
                            // updated. Failures are logged, and the loop moves on to the next
                            // license.
                            if(needCreate) {
                                if(this.createLicenseInDb(l)) {
                                    continue;
                                }
                                log.error("could not create: " + l.licenseId + ", in the db.");
                            }
                            else if(needUpdate) {
                                if(this.updateLicenseInDb(l)) {
                                    continue;
                                }
                                log.error("could not update: " + l.licenseId + ", in the db.");
                            }
                        }
                    } else {
                        log.info("No licenses available from mmc.");
                    }

                    // A null server reply returns the database rows, but an empty non-null reply
                    // is returned as is, even when rows exist.
                    return serverLicenses == null ? dbLicenses : serverLicenses;
                }
                return dbLicenses;
            }
        }
        return this.getLicensesFromDb(productId);
    }

    /**
     * With useMMCExpiration true nothing is copied and the server values stand. With false, the
     * stored expiration replaces the server one, and the stored cancelTime is kept unless the
     * server license is resubscribed.
     */
    protected void syncLicenseFromDb(License mmcLic, License dbLicense, boolean useMMCExpiration) {
        log.warn("lastExp: {} setupMMCLicensesFromDB  dbLastDt: {}", mmcLic.displayName, dbLicense.providerExpiration);
        if(!useMMCExpiration) {
            mmcLic.setExpiration(dbLicense.expiration, true);
            if(!mmcLic.resubscribed) {
                mmcLic.cancelTime = dbLicense.cancelTime;
            }
        }
    }

    /**
     * Always false here, so the resubscribe reset in getLicensesWithSync applies only where a
     * subclass overrides this.
     */
    public Boolean needsResubscribe(License license) {
        return false;
    }

    public List<License> findLicenses(License l) {
        return unsubscribe(l, null);
    }

    /**
     * Writes every license the server returns back to the database, logging any update that does
     * not touch exactly one row. A SQLException stops the loop partway and is only logged, and the
     * server's list, or null, is still returned.
     */
    public final List<License> unsubscribe(License l, String licenseInfo) {
        List<License> licenses = null;
        try {
            if ((licenses = this.billingSettings.unsubscribe(l.productId, l.licenseId, licenseInfo)) != null && licenses.size() > 0) {
                for (License l2 : licenses) {
                    int result = this.licenseDataSource.update(l2);
                    if (result != 1) {
                        this.log.error("should have updated 1 license, but actually updated: " + result + ", for license: " + l2.toString());
                    }
                }
            } else {
                this.log.error("there was a problem trying to unsubscribe productId: " + l.productId + ", licenseId: " + l.licenseId);
            }
        } catch (SQLException ex) {
            this.log.error("SQLException ", ex);
        }
        return licenses;
    }

    /**
     * Returns false if opening the data source or the insert fails. Category, status and billing
     * method are stored as their toString text, and the two dates as epoch milliseconds.
     */
    private boolean createLicenseInDb(License license) {
        boolean ret = true;
        synchronized(LicenseManager.LOCK) {
            LicenseDataSource dataSource = null;
            try {
                dataSource = this.licenseDataSource;
                dataSource.open();
            } catch(SQLException ex) {
                ret = false;
                log.error("could not open licenseDataSource ", ex);
                return ret;
            }

            try {
                dataSource.create(license.productId, license.licenseId, license.category.toString(), license.name, license.sku, license.description, license.title, license.price, license.currency, license.status.toString(), license.type, license.availableForPurchase, license.expiration, license.cancelTime, license.createdDate.getTime(), license.modifiedDate.getTime(), license.displayName, license.billingMethod.toString(), license.orderId, license.purchaseToken, license.signature);
                if(this.changeListener != null) {
                    this.changeListener.invokeResetCallback();
                }
                return ret;
            }
            catch(SQLException ex) {
                ret = false;
                log.error("SQLException while creating license", ex);
            }
            return ret;
        }
    }

    /**
     * Returns null without any network call until PURCHASE_TO_MMC_STATE_KNOWN is true, in which
     * case getLicensesWithSync falls back to stored rows.
     */
    public List<License> getLicensesFromServer(String productId) {
        if (!settings.getBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN))
            return null;

        log.warn("getLicensesFromServer, productId: " + productId);
        return this.billingSettings.getLicenses(productId);
    }

    /**
     * Opens the data source on each call. Null means the open or the query failed, which callers
     * handle like having no stored licenses.
     */
    public final List<License> getLicensesFromDb(String productId) {
        synchronized(LicenseManager.LOCK) {
            try {
                this.licenseDataSource.open();
            }
            catch(SQLException ex) {
                this.log.error("could not open license data source", ex);
                return null;
            }

            try {
                log.warn("getLicensesFromDB, productId: " + productId);
                return this.licenseDataSource.getLicenses(productId);
            }
            catch(SQLException ex) {
                this.log.error("SQLException accessing licenseDataSource", ex);
                return null;
            }
        }
    }

    public final boolean updateLicensesInDb(List<License> licenses) {
        boolean all = true;
        for(License license : licenses) {
            // Uses &= rather than && so every license is still written after one fails. The result
            // is true only if all succeed, and also true for an empty list.
            all &= updateLicenseInDb(license);
        }
        return all;
    }

    /**
     * Tries an update and, when it does not touch exactly one row, inserts instead. The result is
     * false only if both fail or the update throws. After a successful fallback insert, the
     * listener is notified twice: once inside createLicenseInDb and once here.
     */
    public final boolean updateLicenseInDb(License license) {
        log.warn("updateLicenseInDB: {}  expiration: {} cancel: {} providerExp: {}", license.licenseId, license.expiration, license.cancelTime, license.providerExpiration);
        boolean ret = true;
        synchronized(LicenseManager.LOCK) {
            try {
                this.licenseDataSource.open();
            } catch(SQLException ex) {
                ret = false;
                this.log.error("could not open license data source", ex);
                return ret;
            }

            int rowsAffected = 0;
            try {
                rowsAffected = this.licenseDataSource.update(license);
                if(rowsAffected != 1 && !this.createLicenseInDb(license)) {
                    ret = false;
                    this.log.error("error could not updateLicenseInDB nor create it. rows affected:" + rowsAffected + " for license: " + license.toString());
                }
                else if(this.changeListener != null) {
                    this.changeListener.invokeResetCallback();
                }
                return ret;
            } catch(SQLException ex) {
                ret = false;
                this.log.error("SQLException while calling licenseDatasource.update()");
            }
        }
        return ret;
    }

    /**
     * Runs on the caller's thread. Licenses with a type no higher than the purchased one become
     * unavailable, and the purchased license gets an expiration computed from now, using different
     * calculateExpiration arguments for types 100, 200 and 300. The request takes the same
     * expiration and all rows are written back. LICENSE_ACTIVE is then set, and the purchase is
     * queued only when sync is true.
     */
    public void updateAndSyncAfterPurchase(final InAppPurchase p, final License request, final PurchaseCallback callback, boolean sync, final int modelId) {
        log.warn("updateAndSyncLicenseAfterPurchase");
        List<License> licenses = getLicensesFromDb(request.productId);
        for (License l : licenses) {
            // Example: a purchase of type 200 marks stored types 100 and 200 unavailable but
            // leaves type 300 available.
            if (l.type <= request.type) {
                log.warn("set license available for purchase to false: " + l.licenseId);
                l.availableForPurchase = false;
            }
            if(l.licenseId.equals(request.licenseId)) {
                if(l.type == 100) {
                    l.setExpiration(CookieDomainUtil.calculateExpiration(new Date(System.currentTimeMillis()), null, null, Integer.valueOf(1), null, null, null, null), true);
                }
                else if(l.type == 200) {
                    l.setExpiration(CookieDomainUtil.calculateExpiration(new Date(System.currentTimeMillis()), Integer.valueOf(1), null, null, null, null, null, null), true);
                }
                else if(l.type == 300) {
                    l.setExpiration(CookieDomainUtil.calculateExpiration(new Date(System.currentTimeMillis()), Integer.valueOf(12), null, null, null, null, null, null), true);
                }

                request.setExpiration(l.expiration, true);
                log.warn("update expiration time for purchased: " + l.licenseId + ", to: " + l.expiration);
            }
        }

        if(!updateLicensesInDb(licenses)) {
            log.error("error updating licenses after purchase. If the server can't record the license, this purchase will become unknown. license purchased: " + request.licenseId);
        }
        else {
            log.warn("licenses updated successfully in local db.");
        }

        settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        if(sync) {
            queuePurchase(p, request, callback, modelId);
        }
    }

    /**
     * Raw HandlerFilter whose func ignores its argument and returns the captured list, which may
     * be null.
     */
    static final class ListResult implements HandlerFilter {
        final List<License> list;

        public ListResult(List<License> list) {
            super();
            this.list = list;
        }

        @Override
        public final Object func(Object o) {
            return this.list;
        }
    }
}
