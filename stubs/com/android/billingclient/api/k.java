package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's SKU-details query parameters and their builder
 * (scrambled names kept): a is the SKU type ("inapp" or "subs"), b the SKUs asked for.
 */
public class k {
    public String a;
    public List<String> b;

    public static class a_2 {
        public String a;
        public List<String> b;

        public a_2(byte unused) {
        }
    }
}
