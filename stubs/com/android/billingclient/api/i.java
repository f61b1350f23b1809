package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's purchases-updated listener (scrambled name kept).
 */
public interface i {
    void a(int responseCode, List<h> purchases);
}
