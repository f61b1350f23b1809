package com.velledex.common.logging.stats;

import java.util.Map;

/** One measurement: its time span and named values. */
public class StatSample {
    public long startTime;
    public long endTime;
    private final Map<String, String> values;

    public StatSample(long startTime, long endTime, Map<String, String> values) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
