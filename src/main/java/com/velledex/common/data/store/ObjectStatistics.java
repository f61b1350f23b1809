package com.velledex.common.data.store;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The named counters that an object kept in the object store (an account, the agent's
 * preferences) holds of the traffic served for it; reset() sets them all back to zero.
 */
public class ObjectStatistics implements Serializable {

    private final Map<String, Long> counters = new HashMap<String, Long>();

    public synchronized void reset() {
        counters.clear();
    }
}
