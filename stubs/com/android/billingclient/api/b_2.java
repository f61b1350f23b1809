package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library's BillingClient (scrambled names kept as the code calls
 * them). There is no Play Store here: the client connects, owns nothing, and a purchase flow ends
 * without a purchase (the listener is told 1, user cancelled). Only tests set {@link #paid}; then
 * a purchase flow completes: the SKU becomes owned by the device's account, so by every client of
 * the process (tests clear it), and the listener gets it. As Play's, the flow needs an Activity to
 * show its screen from.
 * Response codes: 0 OK, 1 user cancelled, 7 already owned, 8 not owned, -1 not connected.
 */
public class b_2 {

    /** Set to true by test code only: purchase flows then complete. No production code sets it. */
    public static boolean paid = false;

    private final Context context;
    private final i listener;
    private boolean connected;
    /** Purchases owned by the account, by token; the value's first entry is the SKU type. */
    private static final Map<String, Object[]> owned = new ConcurrentHashMap<>();

    b_2(Context context, i listener) {
        this.context = context;
        this.listener = listener;
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** Connects; the listener is told 0 at once. */
    public void a(d stateListener) {
        connected = true;
        stateListener.a(0);
    }

    public boolean a() {
        return connected;
    }

    public void b() {
        connected = false;
    }

    /** The purchases owned of the given SKU type ("inapp" or "subs"). */
    public h.a_2 a(String skuType) {
        List<h> result = new ArrayList<>();
        if (!connected) {
            return new h.a_2(result, -1);
        }
        for (Object[] entry : owned.values()) {
            if (entry[0].equals(skuType)) {
                result.add((h) entry[1]);
            }
        }
        return new h.a_2(result, 0);
    }

    /** The store has no product details here: an OK answer with an empty list. */
    public void a(k params, l detailsListener) {
        detailsListener.a(connected ? 0 : -1, new ArrayList<j>());
    }

    /**
     * Runs the purchase flow for params.a of type params.b. Returns 0 when the flow ran; its
     * outcome goes to the purchases listener.
     */
    public int a(Activity activity, e params) {
        if (activity == null) {
            throw new NullPointerException("the purchase flow starts its screen from an Activity");
        }
        if (!connected) {
            return -1;
        }
        if (!paid) {
            listener.a(1, null);
            return 0;
        }
        for (Object[] entry : owned.values()) {
            if (((h) entry[1]).a().equals(params.a)) {
                listener.a(7, null);
                return 0;
            }
        }
        try {
            JSONObject json = new JSONObject();
            String token = UUID.randomUUID().toString();
            json.put("orderId", "GPA." + token);
            json.put("packageName", context.getPackageName());
            json.put("productId", params.a);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("autoRenewing", "subs".equals(params.b));
            h purchase = new h(json.toString(), "");
            owned.put(token, new Object[] {params.b, purchase});
            List<h> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.a(0, purchases);
        } catch (JSONException ex) {
            listener.a(6, null);
        }
        return 0;
    }

    /** Consumes the owned purchase with this token: 0, or 8 when nothing owned has it. */
    public void a(String purchaseToken, f consumeListener) {
        consumeListener.a(owned.remove(purchaseToken) != null ? 0 : 8);
    }

    public static class a_2 {
        private final Context context;
        public i a;

        a_2(Context context) {
            this.context = context;
        }

        public b_2 a() {
            return new b_2(context, a);
        }
    }
}
