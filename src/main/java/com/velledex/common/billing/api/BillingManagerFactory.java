package com.velledex.common.billing.api;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.model.InAppPurchase;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.error.RpsException;

import java.util.List;

/**
 * The licence service's client: products, licences and purchases as the management server keeps
 * them. Also names the Play item types and the intent extras of the licence screens.
 */
public interface BillingManagerFactory {
    /** Play's item type of one-time (in-app) products. */
    String LICENSE_TYPE_PERPETUAL = "inapp";
    /** Play's item type of subscriptions. */
    String LICENSE_TYPE_SUBSCRIPTION = "subs";

    String EXTRA_STATE = "state";
    String EXTRA_SSID = "ssid";
    String EXTRA_PRODUCTS = "products";
    String EXTRA_LICENSES = "licenses";

    boolean isDryRun();

    /** The agent NAI the client is registered under. */
    String getCurrentNai();

    List<ProductForClient> getProducts(ProductCategory category, SettingsStore preferences) throws RpsException;

    /** The licences the server holds for the product, or null when it cannot be asked. */
    List<License> getLicenses(String productId);

    /** Records a purchase with the server; the licences it added or changed, or null. */
    List<License> submitPurchase(License license, InAppPurchase purchase);

    void reportPurchase(License license);

    void reportPurchases(List<Purchase> purchases);

    List<License> unsubscribe(String productId, String licenseId, String purchaseToken);

    void setExpiration(License license, long expiration);

    /** Deletes the client's active licences on the server; true when done. */
    boolean resetClient();
}
