/*
 * Formats a map as text, one "key = value" line per entry, in the map's iteration order.
 */
package ru.ralvotec.common.shared.util;

import java.util.Map;

/**
 * Map helpers.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * One "key = value" line per entry; null gives "null".
     */
    public static String toString(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The newline goes before every entry but the first, so there is none at the end;
            // {a=1, b=2} gives "a = 1\nb = 2", and an empty map gives "".
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(entry.getKey()).append(" = ").append(entry.getValue());
        }
        return sb.toString();
    }
}
