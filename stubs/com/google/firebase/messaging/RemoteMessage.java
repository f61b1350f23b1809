package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a push as delivered, its extras (a, data keys and FCM's
 * own keys alike); b is the data map, built by its reader on first use.
 */
public class RemoteMessage {
    public final Bundle a;
    public Map<String, String> b;

    public RemoteMessage(Bundle extras) {
        this.a = extras;
    }
}
