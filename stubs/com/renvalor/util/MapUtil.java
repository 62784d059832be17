// Stand-in for the maker's shared platform utility com.renvalor.util.MapUtil (not available here).
package com.renvalor.util;

import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    /**
     * The value under key as text, or "" when the map or the value is absent.
     */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }
}
