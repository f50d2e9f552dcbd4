/*
 * Multimap of contributions. Each key holds a list; add and addAll append to it and create it on
 * first use. getContributions hands out the live map and lists, and a key never added gives null.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Вклад со списком значений на каждый ключ: повторное добавление по тому же ключу дополняет список.
 */
public class MappedContribution<K, V> {

    protected final Map<K, List<V>> map;

    /**
     * The unchecked cast lets subclasses pass a map declared with other value types. Its values
     * must really be lists of V, or reads fail later with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected MappedContribution(final Map<K, ?> map) {
        this.map = (Map<K, List<V>>) map;
    }

    public MappedContribution() {
        this(new HashMap<K, List<V>>());
    }

    public Map<K, List<V>> getContributions() {
        return map;
    }

    public List<V> getContributions(final K key) {
        return map.get(key);
    }

    @SafeVarargs
    public final MappedContribution<K, V> add(final K key, final V... values) {
        return addAll(key, Arrays.asList(values));
    }

    protected MappedContribution<K, V> addAll(final K key, final List<V> values) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.addAll(values);
        return this;
    }
}
