package com.velledex.agent.messaging.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One statistics sample: its time span and named values.
 */
public class Statistic {

    private long startTimeMillis;
    private long endTimeMillis;
    private Map<String, String> statValueMap;

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public void setStatValueMap(Map<String, String> statValueMap) {
        this.statValueMap = statValueMap;
    }

    public void addStatValue(String name, String value) {
        if (statValueMap == null) {
            statValueMap = new HashMap<String, String>();
        }
        statValueMap.put(name, value);
    }
}
