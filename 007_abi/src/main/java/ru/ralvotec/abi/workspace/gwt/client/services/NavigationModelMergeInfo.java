/*
 * Collects the outcome of a merge: items added, kept in insertion order, and original-to-new item
 * replacements kept in a map.
 */
package ru.ralvotec.abi.workspace.gwt.client.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

public class NavigationModelMergeInfo {
    private final List<NavigationItem> additions = new ArrayList<>();
    /**
     * Keyed by the original item, so replacing the same original twice keeps only the later item.
     */
    private final Map<NavigationItem, NavigationItem> replacements = new HashMap<>();

    public void replace(NavigationItem original, NavigationItem withItem) {
        replacements.put(original, withItem);
    }

    public void add(NavigationItem item) {
        additions.add(item);
    }
    public List<NavigationItem> getAdditions() {
        // Read-only view, so later add calls still show through it.
        return Collections.unmodifiableList(additions);
    }

    public Set<Map.Entry<NavigationItem, NavigationItem>> getReplcaments() {
        // Returns the map's live entry set, not a copy.
        return replacements.entrySet();
    }
}
