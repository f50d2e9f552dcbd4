/*
 * Gives typed access to one grid's layout preferences, stored in a PreferencesNode under flat
 * dotted keys rooted at a grid path. Per-column settings live under
 * "<path>.columns.<column>.<setting>", and grid-wide ordering, sort and grouping live under
 * "<path>.<setting>". Apart from the precomputed key strings the class holds no state, so every
 * read and write goes straight to the node.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

import ru.ralvotec.abi.workspace.gwt.client.settings.LazyPreferencesNode;
import ru.ralvotec.abi.workspace.gwt.client.settings.PreferencesNode;
import ru.ralvotec.common.util.Joiners;
import ru.ralvotec.common.util.Splitters;

public class GridPreferencesNode {
    public static final int VERSION = 1;

    private final PreferencesNode node;
    private String columnsKeyPrefix;
    private String columnsKey;
    private String gridKey;

    /**
     * Both arguments must be non-null; for path "grid1" the keys become "grid1.columns" and the
     * prefix "grid1.columns.".
     */
    public GridPreferencesNode(PreferencesNode node, String path) {
        this.node = Preconditions.checkNotNull(node);
        this.gridKey = Preconditions.checkNotNull(path);
        this.columnsKey = gridKey + ".columns";
        this.columnsKeyPrefix = columnsKey + ".";
    }

    /**
     * For column "name" under grid "grid1" the key read is "grid1.columns.name.width".
     */
    public Integer getColumnWidth(String path) {
        return node.getInteger(columnsKeyPrefix + path + ".width");
    }

    public void setColumnWidth(String path, int value) {
        node.set(columnsKeyPrefix + path + ".width", value);
    }

    public Boolean isColumnHidden(String path){
        return node.getBoolean(columnsKeyPrefix + path + ".hidden");
    }

    /**
     * False is the default, so hiding is stored as true and unhiding deletes the key instead of
     * storing false.
     */
    public void setColumnHidden(String path, boolean value){
        setOrRemove(columnsKeyPrefix + path + ".hidden", value, false );
    }

    public Integer getColumnIndex(String path) {
        return node.getInteger(columnsKeyPrefix + path + ".idx");
    }

    public void setColumnIndex(String path, int value) {
        node.set(columnsKeyPrefix + path + ".idx", value);
    }

    public Boolean isColumnExpanded(String path) {
        // Passes false as the default, so a column with no stored flag reads as not expanded.
        return node.getBoolean(columnsKeyPrefix + path + ".expanded", false);
    }

    public void setColumnExpanded(String path, boolean value) {
        setOrRemove(columnsKeyPrefix + path + ".expanded", value, false);
    }


    /**
     * The header height sits under the columns prefix, for example "grid1.columns.headerHeight",
     * next to the per-column keys.
     */
    public void setHeaderHeight(int headerHeight) {
        node.set(columnsKeyPrefix + "headerHeight", headerHeight);
    }

    public Integer getHeaderHeight() {
        return node.getInteger(columnsKeyPrefix + "headerHeight");
    }


    public PreferencesNode getColumnsPreferences() {
        return node.getObject(columnsKey);
    }


    public PreferencesNode getColumnPreferences(String path) {
        return node.getObject(columnsKey + "." + path);
    }


    /**
     * Returns null rather than an empty list when the key is missing or empty; ids are joined with
     * commas, so only ids without commas survive a round trip.
     */
    public List<String> getColumnsOrdering() {
        String ordering = node.get(gridKey + ".colsOrder");
        return Strings.isNullOrEmpty(ordering) ? null : Splitters.onComma().splitToList(ordering);
    }

    public void setColumnsOrdering(List<String> ordering) {
        node.set(gridKey + ".colsOrder", Joiners.onComma().join(ordering));
    }

    /**
     * After removal, getColumnsOrdering returns null until a new ordering is set.
     */
    public void resetColumnsOrdering() {
        node.remove(gridKey + ".colsOrder");
    }

    public String getSortOptions() {
        return node.get(gridKey + ".sort");
    }

    public void setSortOptions(String sortOptions) {
        node.set(gridKey + ".sort", sortOptions);
    }

    public void removeSortOptions() {
        node.remove(gridKey + ".sort");
    }

    public String getGroupOptions() {
        return node.get(gridKey + ".grp");
    }

    public void setGroupOptions(String groupOptions) {
        node.set(gridKey + ".grp", groupOptions);
    }

    public void removeGroupOptions() {
        node.remove(gridKey + ".grp");
    }


    /**
     * Returns a lazy node scoped to "<path>.details" inside the same backing node, so nested
     * settings share this grid's storage.
     */
    public PreferencesNode getDetailsPreferences() {
        return new LazyPreferencesNode(node, gridKey + ".details");
    }


    // Stores the flag only when it differs from the default
    private void setOrRemove(String path, boolean value, boolean defaultValue){
        if(value == defaultValue ) node.remove(path);
        else node.set(path, value);
    }

}
