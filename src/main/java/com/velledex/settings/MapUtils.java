package com.velledex.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /** A copy of the map whose iteration order is by ascending value. */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(entries, (a, b) -> a.getValue().compareTo(b.getValue()));
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> e : entries) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }
}
