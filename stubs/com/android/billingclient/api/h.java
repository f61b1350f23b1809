package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library's Purchase (scrambled name kept): the store's purchase
 * JSON (a), its signature (b) and the parsed JSON (c). a_2 is the owned-purchases query result:
 * the purchases (a) and the response code (b).
 */
public class h {
    public final String a;
    public final String b;
    public final JSONObject c;

    public h(String json, String signature) throws JSONException {
        this.a = json;
        this.b = signature;
        this.c = new JSONObject(json);
    }

    /** The SKU bought. */
    public final String a() {
        return c.optString("productId");
    }

    /** The purchase time in milliseconds. */
    public final long b() {
        return c.optLong("purchaseTime");
    }

    /** The purchase token. */
    public final String c() {
        return c.optString("purchaseToken");
    }

    public static class a_2 {
        public final List<h> a;
        public final int b;

        public a_2(List<h> purchases, int responseCode) {
            this.a = purchases;
            this.b = responseCode;
        }
    }
}
