/*
 * Finds the first map entry, in the map's iteration order, whose key a caller-supplied predicate
 * accepts.
 */
package com.tencent.tcr.sdk.plugin.utils;

import java.util.Map;

public class MapUtils {
    public interface KeyMatcher<K> {
        boolean matches(K key);
    }

    public static <K, V> Map.Entry<K, V> findEntry(Map<K, V> map, KeyMatcher<K> matcher) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (matcher.matches(entry.getKey())) {
                return entry;
            }
        }
        // Also reached for an empty map, so callers must handle null.
        return null;
    }
}
