package com.google.firebase.iid;

/**
 * Stand-in for Firebase's token store (scrambled names kept). a_2 is one stored token: its value
 * (a), and b(version) tells whether it must be refreshed because it was stored for another version.
 */
public class h {

    public static class a_2 {
        public final String a;
        private final String version;

        public a_2(String token, String version) {
            this.a = token;
            this.version = version;
        }

        public boolean b(String currentVersion) {
            return !currentVersion.equals(version);
        }
    }
}
