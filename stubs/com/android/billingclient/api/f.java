package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's consume-response listener (scrambled name kept).
 */
public interface f {
    void a(int responseCode);
}
