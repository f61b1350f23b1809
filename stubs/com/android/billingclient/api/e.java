package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's purchase-flow parameters and their builder (scrambled
 * names kept): a is the SKU, b its type ("inapp" or "subs"); c to f (the SKU replaced, whether
 * it is replaced with proration, the account id, the VR flow) are carried but not used here.
 */
public class e {
    public String a;
    public String b;
    public String c;
    public boolean d;
    public String e;
    public boolean f;

    public static class a_2 {
        public String a;
        public String b;
        public String c;
        public boolean d;
        public String e;
        public boolean f;

        public a_2(byte unused) {
        }
    }
}
