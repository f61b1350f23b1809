package com.velledex.common.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase: its item type ("inapp" or "subs") and Play's purchase JSON with its
 * signature.
 */
public class InAppPurchase {

    public static final class PurchaseConstants {
        /** One above Play's purchaseState for a cancelled purchase (1). */
        public static final int CANCELED = 2;

        private PurchaseConstants() {
        }
    }

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String token;
    private final boolean autoRenewing;

    public InAppPurchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "InAppPurchase(" + itemType + "):" + originalJson + " signature:" + signature;
    }
}
