package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library's SKU details (scrambled name kept): the store's JSON
 * description of one product, in a.
 */
public class j {
    public final JSONObject a;

    public j(String json) throws JSONException {
        this.a = new JSONObject(json);
    }
}
