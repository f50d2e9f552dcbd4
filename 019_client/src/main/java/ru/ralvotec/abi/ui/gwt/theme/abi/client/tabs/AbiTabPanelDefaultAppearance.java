/*
 * Adds per-tab tool buttons to the tab panel appearance. When a tab is inserted or updated with an
 * AbiTabItemConfig that has tool items, createToolItems fills a container of anchor elements at
 * the start of the tab's left element and marks the tab with a class. Updating with an empty list
 * removes that container and the class again. Other config types get only the base behaviour, and
 * isToolItem tests whether an element carries the tool item class.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.IconHelper;
import com.sencha.gxt.theme.base.client.tabs.TabPanelBaseAppearance;
import com.sencha.gxt.widget.core.client.TabItemConfig;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.TabToolItem;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiTabPanelDefaultAppearance extends TabPanelBaseAppearance implements AbiTabPanel.AbiTabPanelAppearance {
    public interface AbiTabPanelResources extends TabPanelResources, AbiCommonResources, ClientBundle {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/tabs/TabPanel.css", "AbiTabPanel.css"})
        AbiTabPanelStyle style();

        @Source("tabClose.png")
        ImageResource tabClose();

        /**
         * The Both repeat style lets the bottom inactive backgrounds tile horizontally and
         * vertically.
         */
        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource bottomInactiveLeftBackground();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
        ImageResource bottomInactiveRightBackground();

        ImageResource scrollerLeft();

        ImageResource scrollerLeftOver();

        ImageResource scrollerRight();

        ImageResource scrollerRightOver();

        ImageResource bottomScrollerLeft();

        ImageResource bottomScrollerLeftOver();

        ImageResource bottomScrollerRight();

        ImageResource bottomScrollerRightOver();
    }

    /**
     * Kept with the Abi bundle type so the tool item class names in its style can be read.
     */
    private AbiTabPanelResources resources;

    public AbiTabPanelDefaultAppearance(AbiTabPanelResources resources, Template template, ItemTemplate itemTemplate) {
        super(resources, template, itemTemplate);
        this.resources = resources;
    }

    public AbiTabPanelDefaultAppearance() {
        this(GWT.<AbiTabPanelResources> create(AbiTabPanelResources.class), GWT.<Template> create(Template.class),
                GWT.<ItemTemplate> create(ItemTemplate.class));
    }

    @Override
    public void insert(XElement parent, TabItemConfig config, int index) {
        // The parent inserts the tab first; the new tab element is then looked up at the same
        // index among the strip's children, so index must match where the parent placed it.
        super.insert(parent, config, index);
        // getStrip can be overridden; the bottom appearance, for example, returns the bottom strip
        // here.
        XElement item = getStrip(parent).getChild(index).cast();
        if (config instanceof AbiTabItemConfig) {
            AbiTabItemConfig itemConfig = (AbiTabItemConfig) config;
            // Only a non-empty list builds anything; a plain TabItemConfig or an empty list leaves
            // the parent's markup as it is.
            if (!itemConfig.getToolItems().isEmpty()) {
                createToolItems(item, itemConfig);
            }
        }
    }

    @Override
    public void updateItem(XElement item, TabItemConfig config) {
        // After the parent refreshes the item, the tool items are rebuilt or removed to match the
        // new config.
        super.updateItem(item, config);
        if (config instanceof AbiTabItemConfig) {
            AbiTabItemConfig itemConfig = (AbiTabItemConfig) config;
            if (!itemConfig.getToolItems().isEmpty()) {
                // The rebuild reuses any existing container, so repeated updates do not stack
                // containers.
                createToolItems(item, itemConfig);
            } else {
                // With no tool items, any container left from an earlier update is removed
                // together with the marker class, returning the tab to plain markup.
                XElement toolItemsContainer = item.selectNode("." + resources.style().tabStripToolItemsLeftContainer());
                if (toolItemsContainer != null) {
                    toolItemsContainer.removeFromParent();
                }
                item.removeClassName(resources.style().tabStripHasToolItems());
            }
        }
    }

    public boolean isToolItem(XElement target) {
        return target.is("." + resources.style().tabStripToolItem());
    }

    /**
     * Requires the tab to contain an element with the tabLeft class, because the container is
     * inserted into it.
     */
    private void createToolItems(XElement tabItem, AbiTabItemConfig itemConfig) {
        // Repeats the callers' check, so a direct call with an empty list changes nothing.
        if (itemConfig.getToolItems().isEmpty()) {
            return;
        }
        tabItem.addClassName(resources.style().tabStripHasToolItems());

        // Left items.
        Element containerEl = tabItem.<Element> selectNode("." + resources.style().tabStripToolItemsLeftContainer());
        // The first call creates a detached div; later calls find the one already inside the tab
        // and reuse it.
        if (containerEl == null) {
            containerEl = Document.get().createDivElement();
            containerEl.addClassName(resources.style().tabStripToolItemsLeftContainer());
        }
        // Clears old anchors so only the current tools remain; for example, going from three tools
        // to two leaves exactly two anchors.
        containerEl.removeAllChildren();

        for (TabToolItem tabToolItem : itemConfig.getToolItems()) {
            Element el = Document.get().createAnchorElement();
            // isToolItem checks only the class, so this attribute is the one link from an anchor
            // back to its TabToolItem.
            el.setAttribute("data-tabToolItemId", tabToolItem.getId());
            el.setClassName(resources.style().tabStripToolItem());
            // A tooltip is set only when the title is neither null nor empty.
            if (!Strings.isNullOrEmpty(tabToolItem.getTitle())) {
                el.setAttribute("title", tabToolItem.getTitle());
            }
            // The icon is applied by copying the inline style of the element that IconHelper
            // builds for it, not by inserting that element.
            el.setAttribute("style", IconHelper.getElement(tabToolItem.getIcon()).getAttribute("style"));
            containerEl.appendChild(el);
        }
        final XElement tabLeftEl = tabItem.selectNode("." + resources.style().tabLeft());
        // Index 0 puts the tools first inside tabLeft; a container already in the tab is moved
        // there.
        tabLeftEl.insertChild(containerEl, 0);

        // If the config has its own icon, the tab image element is removed; without an icon it
        // stays.
        if (itemConfig.getIcon() != null) {
            XElement imageEl = tabItem.selectNode("." + style.tabImage());
            if (imageEl != null) {
                imageEl.removeFromParent();
            }
        }
    }

}
