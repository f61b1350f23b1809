package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing AIDL service (API 3), with the members the code calls.
 * Stub is the stand-in service itself. There is no Play Store here, so nothing registers it
 * and the app finds no billing service; a test may bind one. It owns nothing and a buy request
 * is not completed (RESPONSE_CODE 1, user cancelled); only tests set {@link Stub#paid}, and then a
 * buy request is granted: the SKU becomes owned and the buy intent carries the purchase data that
 * Play returns as the activity result. Response codes: 0 OK, 1 cancelled, 7 owned, 8 not owned.
 */
public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {

        /** Set to true by test code only: buy requests are then granted. */
        public boolean paid = false;

        private final Context context;
        /** Owned purchases by token: {type, purchase JSON}. */
        private final Map<String, String[]> owned = new LinkedHashMap<>();

        public Stub(Context context) {
            this.context = context;
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (!paid) {
                result.putInt("RESPONSE_CODE", 1);
                return result;
            }
            for (String[] purchase : owned.values()) {
                if (purchase[2].equals(sku)) {
                    result.putInt("RESPONSE_CODE", 7);
                    return result;
                }
            }
            String token = UUID.randomUUID().toString();
            String json;
            try {
                json = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("developerPayload", developerPayload)
                        .put("purchaseToken", token).put("autoRenewing", "subs".equals(type)).toString();
            } catch (JSONException ex) {
                result.putInt("RESPONSE_CODE", 6);
                return result;
            }
            owned.put(token, new String[] {type, json, sku});
            Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, data, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                if (purchase[0].equals(type)) {
                    skus.add(purchase[2]);
                    data.add(purchase[1]);
                    signatures.add("");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    }
}
