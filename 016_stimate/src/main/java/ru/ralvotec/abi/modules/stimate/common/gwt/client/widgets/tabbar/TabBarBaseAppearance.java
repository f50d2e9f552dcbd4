/*
 * Builds and updates the tab bar's markup for TabBar through CSS class names from TabBar.css.
 * render writes the outer frame once; insert and updateItem then add and relabel tab items inside
 * the strip, and onSelect and onDeselect toggle the active class on an item. Most lookups find
 * parts of the bar by selecting a class under the root element, so they depend on the frame from
 * render being present first. hideScroll and updateScrollButtons switch the scroll buttons on and
 * off from the strip wrap's current scroll position.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar;

import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.dom.XDOM;
import com.sencha.gxt.core.client.dom.XElement;

/**
 * Default look of {@link TabBar}: a strip of tabs inside a scrollable wrap, with scroll buttons on
 * both sides that are shown only when the tabs overflow. The strip ends with an edge item and a
 * clearing element, which TabBar skips when it walks the tabs.
 */
public class TabBarBaseAppearance implements TabBar.TabBarAppearance {

    /**
     * Class names generated from TabBar.css; every selector and template in this appearance is
     * built from them, so a renamed CSS class must be renamed here too.
     */
    public interface TabBarStyle extends CssResource {
        String tabBar();

        String tabStripWrap();

        String tabStrip();

        String tabEdge();

        String tabItem();

        String tabStripActive();

        String tabStripText();

        String tabScrolling();

        String tabScrollerLeft();

        String tabScrollerRight();

        String tabScrollerLeftDisabled();

        String tabScrollerRightDisabled();
    }

    public interface TabBarResources extends ClientBundle {
        @Source("TabBar.css")
        TabBarStyle style();
    }

    /**
     * Frame of the bar: both scroll buttons come before the wrap, and the strip starts with the
     * edge item followed by the clearing div.
     */
    public interface Template extends XTemplates {
        @XTemplate("<div class='{style.tabBar}'>"
                + "<div class='{style.tabScrollerLeft}'></div>"
                + "<div class='{style.tabScrollerRight}'></div>"
                + "<div class='{style.tabStripWrap}'>"
                + "<ul class='{style.tabStrip}'><li class='{style.tabEdge}'></li><div class='x-clear'></div></ul>"
                + "</div></div>")
        SafeHtml render(TabBarStyle style);
    }

    /**
     * Markup of one tab; updateItem later finds the caption through the tabStripText span.
     */
    public interface ItemTemplate extends XTemplates {
        @XTemplate("<li class='{style.tabItem}'><span class='{style.tabStripText}'>{caption}</span></li>")
        SafeHtml render(TabBarStyle style, String caption);
    }

    private final TabBarStyle style;
    private final Template template;
    private final ItemTemplate itemTemplate;

    public TabBarBaseAppearance(TabBarResources resources, Template template, ItemTemplate itemTemplate) {
        this.style = resources.style();
        // Injects the stylesheet before any generated class name is put into markup, so the
        // classes have rules once the tabs are rendered.
        this.style.ensureInjected();
        this.template = template;
        this.itemTemplate = itemTemplate;
    }

    @Override
    public String getItemSelector() {
        // Requires both the li tag and the tabItem class, so the edge li and the clearing div are
        // not matched as tabs.
        return "li." + style.tabItem();
    }

    @Override
    public XElement getScrollLeft(XElement element) {
        return element.selectNode("." + style.tabScrollerLeft());
    }

    @Override
    public XElement getScrollRight(XElement element) {
        return element.selectNode("." + style.tabScrollerRight());
    }

    @Override
    public XElement getStrip(XElement element) {
        return element.selectNode("." + style.tabStrip());
    }

    @Override
    public XElement getStripEdge(XElement element) {
        return element.selectNode("." + style.tabEdge());
    }

    @Override
    public XElement getStripWrap(XElement element) {
        return element.selectNode("." + style.tabStripWrap());
    }

    @Override
    public void hideScroll(XElement element, boolean hide) {
        // The root gets the tabScrolling class only while the buttons are shown.
        element.setClassName(style.tabScrolling(), !hide);
        getScrollLeft(element).setVisible(!hide);
        getScrollRight(element).setVisible(!hide);
        if (!hide) {
            // Disabled states are recomputed only when the buttons become visible, since hidden
            // buttons need no state.
            updateScrollButtons(element);
        }
    }

    @Override
    public void insert(XElement element, String caption, int index) {
        XElement item = XDOM.create(itemTemplate.render(style, caption));
        // The index counts every child of the strip, and the template puts the edge item and the
        // clearing div there first, so index 0 places the tab ahead of both.
        getStrip(element).insertChild(item, index);
    }

    @Override
    public void onDeselect(Element item) {
        item.removeClassName(style.tabStripActive());
    }

    @Override
    public void onSelect(Element item) {
        item.addClassName(style.tabStripActive());
    }

    @Override
    public void render(SafeHtmlBuilder builder) {
        builder.append(template.render(style));
    }

    @Override
    public void setItemWidth(XElement item, int width) {
        item.setWidth(width);
    }

    @Override
    public void updateItem(XElement item, String caption) {
        item.selectNode("." + style.tabStripText()).setInnerText(caption);
    }

    /**
     * The left button is disabled at the start of the strip, the right one at its end.
     */
    @Override
    public void updateScrollButtons(XElement element) {
        XElement stripWrap = getStripWrap(element);
        int pos = stripWrap.getScrollLeft();
        // The largest scroll offset, scrollWidth minus clientWidth, with a negative client width
        // taken as 0; for example, a scrollWidth of 500 and a clientWidth of 300 give 200.
        int maxPos = stripWrap.getScrollWidth() - Math.max(0, stripWrap.getClientWidth());
        getScrollLeft(element).setClassName(style.tabScrollerLeftDisabled(), pos <= 0);
        // Within one pixel of the end counts as the end: with a maxPos of 200, positions 199 and
        // 200 both disable the right button.
        getScrollRight(element).setClassName(style.tabScrollerRightDisabled(), pos >= maxPos - 1);
    }
}
