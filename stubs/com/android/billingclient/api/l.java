package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's SKU-details response listener (scrambled name kept).
 */
public interface l {
    void a(int responseCode, List<j> skuDetailsList);
}
