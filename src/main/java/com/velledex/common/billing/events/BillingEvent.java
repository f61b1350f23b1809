package com.velledex.common.billing.events;

import com.velledex.common.billing2.BillingResponse;

/**
 * Told when a billing provider has finished setting up.
 */
public interface BillingEvent {
    void onBillingSetupFinished(BillingResponse response);
}
