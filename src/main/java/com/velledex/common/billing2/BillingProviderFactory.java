package com.velledex.common.billing2;

import com.velledex.agent.messaging.model.ProductBillingMethod;

/**
 * Makes the licence manager (billing provider) for a billing method.
 */
public interface BillingProviderFactory {
    LicenseManager create(ProductBillingMethod billingMethod, boolean isDryRun);
}
