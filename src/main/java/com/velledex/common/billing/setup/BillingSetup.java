package com.velledex.common.billing.setup;

import com.velledex.common.billing.api.BillingManagerFactory;

/**
 * Makes the licence-service client, for real or dry runs.
 */
public interface BillingSetup {
    BillingManagerFactory createManagerFactory(boolean isDryRun);
}
