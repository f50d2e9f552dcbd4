/*
 * Places the tab strip below the content: the bottom template renders TabPanelBottom.html, and the
 * overrides find the bar and strip by the footer and bottom strip classes instead of the top ones.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.TabPanel;

public class AbiTabPanelBottomAppearance extends AbiTabPanelDefaultAppearance implements TabPanel.TabPanelBottomAppearance {
    public interface BottomTemplate extends Template {
        @Override
        @XTemplate(source = "TabPanelBottom.html")
        public SafeHtml render(TabPanelStyle style);
    }

    public AbiTabPanelBottomAppearance() {
        this(GWT.<AbiTabPanelResources> create(AbiTabPanelResources.class), GWT.<BottomTemplate> create(BottomTemplate.class),
                GWT.<ItemTemplate> create(ItemTemplate.class));

    }

    public AbiTabPanelBottomAppearance(AbiTabPanelResources resources, BottomTemplate template, ItemTemplate itemTemplate) {
        super(resources, template, itemTemplate);
    }

    /**
     * Returns the first descendant carrying the tabFooter class.
     */
    public XElement getBar(XElement parent) {
        return parent.selectNode("." + this.style.tabFooter());
    }

    public XElement getStrip(XElement parent) {
        // Because this override uses the bottom strip class, the inherited insert code also
        // locates new tab items in the bottom strip.
        return parent.selectNode("." + this.style.tabStripBottom());
    }

    /**
     * Toggles the tabScrolling class on the footer bar, adding it when scrolling is true and
     * removing it when false.
     */
    public void onScrolling(XElement parent, boolean scrolling) {
        getBar(parent).setClassName(this.style.tabScrolling(), scrolling);
    }
}
