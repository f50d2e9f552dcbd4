/*
 * Tab configuration that also carries a list of tool items and a list of menu items for the tab.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.menu.Item;

import java.util.ArrayList;
import java.util.List;

public class AbiTabItemConfig extends TabItemConfig {
    private List<TabToolItem> toolItems=new ArrayList<TabToolItem>();

    public AbiTabItemConfig() {
    }

    public AbiTabItemConfig(String text, boolean close) {
        super(text, close);
    }

    public AbiTabItemConfig(String text) {
        super(text);
    }

    public List<TabToolItem> getToolItems() {
        return toolItems;
    }

    public void setToolItems(List<TabToolItem> toolItems) {
        // Copies into the list this object owns, so callers keep their own list. Passing that same
        // list returns early, because clearing it first would empty the source.
        if (toolItems == this.toolItems) {
            return;
        }
        this.toolItems.clear();
        this.toolItems.addAll(toolItems);
    }

    public List<Item> getMenuItems() {
        return menuItems;
    }

    /**
     * Unlike the tool items, the menu list is stored by reference.
     */
    public void setMenuItems(List<Item> menuItems) {
        this.menuItems = menuItems;
    }

    private List<Item> menuItems = new ArrayList<>();
}
