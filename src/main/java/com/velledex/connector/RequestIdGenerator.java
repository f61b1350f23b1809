package com.velledex.connector;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids of the requests for a user's decision on a domain. */
public enum RequestIdGenerator {
    INSTANCE;

    public final AtomicInteger nextId = new AtomicInteger(1);
}
