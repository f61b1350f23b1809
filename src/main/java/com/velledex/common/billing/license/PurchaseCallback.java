package com.velledex.common.billing.license;

import com.velledex.License;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.settings.Callback;

import java.util.List;

/**
 * Told the outcome of a purchase: the response and the licences it left. callback(null) comes
 * first, once the purchase has been handed on for reporting; completionListener, when set, is for
 * the receiver to tell of its own completion.
 */
public abstract class PurchaseCallback implements Callback<Void> {
    public Callback<Boolean> completionListener;

    public abstract void onPurchaseResult(BillingResponse response, List<License> licenses);

    @Override
    public void callback(Void data) {
    }
}
