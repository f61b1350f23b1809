package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's connection-state listener (scrambled name kept as the
 * code calls it). a(int) reports the setup result, a() a lost connection.
 */
public interface d {
    void a(int responseCode);

    void a();
}
