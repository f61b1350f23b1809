package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId (scrambled names kept as the code calls them).
 * There is no token service here: the instance holds no token, so b() gives null.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** The instance's identity (the app's id part). */
    public final d a = new d();

    public static a_2 a() {
        return INSTANCE;
    }

    /** The stored token, or null when none was ever issued (always, here). */
    public h.a_2 b() {
        return null;
    }
}
