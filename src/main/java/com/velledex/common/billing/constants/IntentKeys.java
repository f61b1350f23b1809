package com.velledex.common.billing.constants;

import com.velledex.common.billing.api.BillingManagerFactory;

/**
 * Extras of the unsecured-network screen: those the Secure Wi-Fi service starts it with.
 */
public final class IntentKeys {
    public static final String SSID = BillingManagerFactory.EXTRA_SSID;
    public static final String SAVED_NETWORKS = BillingManagerFactory.EXTRA_LICENSES;
    public static final String SECURE_NETWORKS = BillingManagerFactory.EXTRA_PRODUCTS;

    private IntentKeys() {
    }
}
