/*
 * Collects the purchases owned after billing setup and hands them to the provider as one list
 * through a(0, list). In-app products are queried first. Subscriptions are queried only when that
 * query returned code 0, and they are added only when their own query also returns 0.
 */
package com.velledex.billing.google;

import com.android.billingclient.api.h;

final class PurchaseQueryRunnable implements Runnable {
    
    private final GooglePlayBillingProvider2 provider;
    
    PurchaseQueryRunnable(final GooglePlayBillingProvider2 provider) {
        this.provider = provider;
    }
    
    /**
     * Queries the owned in-app products and subscriptions and passes them on
     * to the provider's purchase update handling.
     */
    @Override
    public void run() {
        this.provider.logger.debug("queryPurchases() started");
        
        final long startTime = System.currentTimeMillis();
        final h.a_2 purchasesResult = this.provider.billingClient.a("inapp");
        
        this.provider.logger.info("queryPurchases() Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
        // A failed in-app query skips the subscription query, and the check below then ends the
        // run without calling the provider.
        if (purchasesResult.b != 0) {
            this.provider.logger.warn("queryPurchases() got an error response code: " + purchasesResult.b);
        } else {
            final h.a_2 subscriptionResult = this.provider.billingClient.a("subs");
            
            this.provider.logger.info("queryPurchases() Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
            this.provider.logger.info("queryPurchases() Querying subscriptions result code: " + subscriptionResult.b + " res: " + subscriptionResult.a.size());
            
            if (subscriptionResult.b == 0) {
                // Appends into the in-app result's own list, so that one list carries both kinds
                // to the provider.
                purchasesResult.a.addAll(subscriptionResult.a);
            } else {
                this.provider.logger.error("queryPurchases() Got an error response trying to query subscription purchases");
            }
        }
        
        if (this.provider.billingClient == null || purchasesResult.b != 0) {
            this.provider.logger.warn("onQueryPurchasesFinished() Billing client was null or result code (" + purchasesResult.b + ") was bad - quitting");
            return;
        }
        
        this.provider.logger.debug("onQueryPurchasesFinished() Query inventory was successful.");
        // Code 0 makes the provider treat the list as a successful purchase result and match it
        // against cachedLicense.
        this.provider.a(0, purchasesResult.a);
    }
    
}
