package ru.ralvotec.abi.modules.stimate.programs.dto;

import java.util.List;
import java.util.Map;

/**
 * Found programs with the folders above them; hierarchy maps an item id to its parent folder id.
 */
public class ProgramsSubTree {
    private List<ProgramTreeItem> items;
    private Map<String, String> hierarchy;

    public List<ProgramTreeItem> getItems() {
        return items;
    }

    public void setItems(List<ProgramTreeItem> items) {
        this.items = items;
    }

    public Map<String, String> getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(Map<String, String> hierarchy) {
        this.hierarchy = hierarchy;
    }
}
