/*
 * Map of contributed values by key. A duplicate key overwrites the earlier value, and add returns
 * the same instance for chaining.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Contribution<K, V> {

    /**
     * Shared instance backed by an immutable empty map, so calling add on it throws
     * UnsupportedOperationException.
     */
    private static final Contribution EMPTY = new Contribution<>(Collections.emptyMap());

    private final Map<K, V> map;

    protected Contribution(final Map<K, V> map) {
        this.map = map;
    }

    public Contribution() {
        this(new HashMap<K, V>());
    }

    public Map<K, V> getContributions() {
        // Returns the live map, not a copy.
        return map;
    }

    public V getContributions(final K key) {
        // Null when nothing was contributed under the key.
        return map.get(key);
    }

    public Contribution<K, V> add(final K key, final V value) {
        map.put(key, value);
        return this;
    }

    public static Contribution<?, ?> empty() {
        return EMPTY;
    }

}
