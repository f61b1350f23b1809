package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase instance-id metadata (scrambled names kept): f_3 is the current version
 * a stored token is checked against; a() gives this installation's id.
 */
public class d {
    public static final String f_3 = "1";

    private final String id = UUID.randomUUID().toString();

    public String a() {
        return id;
    }
}
