/*
 * Mapped contribution that keeps each key's list sorted by Orderable.COMPARATOR. Sorting is lazy:
 * additions only mark the key, and the next read sorts the marked lists once and clears the marks.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.common.gwt.client.util.Orderable;
import ru.ralvotec.common.shared.util.Lists;

public class OrderableMappedContribution<K, V extends Orderable> extends MappedContribution<K, V> {


    /**
     * Keys whose lists changed since the last read.
     */
    private final Set<Object> modifiedLists = new HashSet<>();

    protected OrderableMappedContribution(final Map<K, List<V>> map) {
        super(map);
    }

    public OrderableMappedContribution() {
        this(new HashMap<K, List<V>>());
    }

    @Override
    public Map<K, List<V>> getContributions() {
        resortIfNeeded();
        return super.getContributions();
    }

    @Override
    public java.util.List<V> getContributions(final K key) {
        resortIfNeeded();
        return super.getContributions(key);
    }

    @Override
    protected MappedContribution<K, V> addAll(final K key, final List<V> values) {
        MappedContribution<K, V> result = super.addAll(key, values);
        // Null or empty additions leave the key unmarked, so they cause no resort.
        if (!Lists.isNullOrEmpty(values))
            this.modifiedLists.add(key);
        return result;
    }

    private void resortIfNeeded() {
        for (Object key : modifiedLists) {
            // Adding to key "main" twice marks it once. The next getter sorts that list a single
            // time, and later reads skip sorting until another non-empty add.
            List list = map.get(key);
            if (list != null)
                Collections.sort(list, Orderable.COMPARATOR);
        }
        // Cleared after sorting so unchanged lists are not sorted again.
        modifiedLists.clear();
    }
}
