/*
 * Extends the GXT tab panel with tab tool buttons, middle-click closing, a tab context menu and
 * tab-aligned strip scrolling. Tool-button clicks found in onClick are dispatched as
 * TabToolItemClickEvent to handlers registered through addTabToolItemClickEventHandler. The
 * context menu is created lazily by getTabsContextMenu. setCloseContextMenu(true) must run before
 * close items are enabled or selected. onItemContextMenu records the right-clicked tab and adds
 * that tab's own menu items. onHideTabContextMenu removes those items and clears the record.
 * Clicks on the scroll buttons go to getNewScrollPosition, which picks a position where a tab edge
 * meets the visible edge.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.google.common.collect.Iterables;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.fx.client.FxElement;
import com.sencha.gxt.fx.client.animation.AfterAnimateEvent;
import com.sencha.gxt.fx.client.animation.Fx;
import com.sencha.gxt.theme.base.client.tabs.TabPanelBaseAppearance;
import com.sencha.gxt.widget.core.client.PlainTabPanel;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.common.gwt.client.events.TabToolItemClickEvent;

public class AbiTabPanel extends TabPanel implements TabToolItemClickEvent.HasTabToolItemClickEventHandlers {

    /**
     * @return регистрация обработчика нажатия на кнопки вкладки
     */
    @Override
    public HandlerRegistration addTabToolItemClickEventHandler(TabToolItemClickEvent.TabToolItemClickEventHandler handler) {
        // Handlers added here receive the events fired by onClick through
        // TabToolItemClickEvent.fire(this, ...), with the clicked tab's config and tool item.
        return addHandler(handler, TabToolItemClickEvent.TYPE);
    }

    /**
     * Appearance for a plain tab panel with the strip at the bottom that also supports tool items.
     */
    public interface AbiPlainTabPanelBottomAppearance
            extends PlainTabPanel.PlainTabPanelAppearance, TabPanel.TabPanelBottomAppearance, AbiTabPanelAppearance {
    }

    /**
     * Appearance whose style adds a class for a hidden header; this panel itself never reads it.
     */
    public interface AbiInlineTabPanelAppearance extends AbiTabPanelAppearance {
        AbiInlineTabPanelStyle getStyle();

        interface AbiInlineTabPanelStyle extends AbiTabPanelStyle {
            String hiddenHeader();
        }
    }

    /**
     * Appearance contract this panel relies on. isToolItem is called in onClick to decide whether
     * a click hit a tab tool button.
     */
    public interface AbiTabPanelAppearance extends TabPanel.TabPanelAppearance {
        interface AbiTabPanelStyle extends TabPanelBaseAppearance.TabPanelStyle {
            /**
             * @return стиль панели закладок, содержащей кнопки
             */
            String tabStripHasToolItems();

            /**
             * @return стиль кнопки у панели закладок
             */
            String tabStripToolItem();

            /**
             * @return стиль контейнера для кнопок у панели закладок (с установленным флагом прижимать к левому краю)
             */
            String tabStripToolItemsLeftContainer();
        }

        /**
         * @param cnt контейнер в который мог попасть клик мыши
         * @return признак того, что элемент является кнопкой вкладки
         */
        boolean isToolItem(XElement cnt);
    }

    /**
     * Created on first call to getTabsContextMenu. onItemContextMenu shows it only when it already
     * exists.
     */
    private Menu tabContextMenu;
    /**
     * The tab last right-clicked, set in onItemContextMenu and cleared when the menu hides. The
     * close-left, close-right and close-others actions measure from its index.
     */
    private Widget contextMenuItemWidget;
    /**
     * Created by setCloseContextMenu(true). Until then they are null, and onItemContextMenu would
     * dereference them if isCloseContextMenu() were true.
     */
    private MenuItem closeTabMenuItem;
    private MenuItem closeOtherTabsMenuItem;
    private TabItemConfig contextMenuTabItemConfig;
    private MenuItem closeOtherLeftTabsMenuItem;
    private MenuItem closeOtherRightTabsMenuItem;

    public AbiTabPanel() {
        // The appearance implementation is chosen by GWT deferred binding for
        // AbiTabPanelAppearance.
        this(GWT.<AbiTabPanelAppearance>create(AbiTabPanelAppearance.class));
    }

    public AbiTabPanel(AbiTabPanelAppearance appearance) {
        super(appearance);
        // Scrolling is turned on so that overflowing tabs use the scroll buttons handled in
        // onBrowserEvent.
        setTabScroll(true);
    }

    @Override
    public AbiTabPanelAppearance getAppearance() {
        // The cast holds because both constructors accept only an AbiTabPanelAppearance.
        return (AbiTabPanelAppearance)super.getAppearance();
    }

    @Override
    public void setCloseContextMenu(boolean closeMenu) {
        super.setCloseContextMenu(closeMenu);

        Menu tabsContextMenu = getTabsContextMenu();
        // Each call with true creates four new items and inserts them at positions 0 to 3, ahead
        // of any items already in the menu. The handler fields are pointed at these new items.
        if (closeMenu) {
            tabsContextMenu.insert(closeTabMenuItem = createMenuItem(getMessages().closeTab()), 0);
            tabsContextMenu.insert(closeOtherTabsMenuItem = createMenuItem(getMessages().closeOtherTabs()), 1);
            tabsContextMenu.insert(closeOtherLeftTabsMenuItem = createMenuItem("Закрыть вкладки слева"), 2);
            tabsContextMenu.insert(closeOtherRightTabsMenuItem = createMenuItem("Закрыть вкладки справа"), 3);
        } else {
            // Each item is removed only if it is currently in the menu, so calling with false
            // before any true call, or twice, is harmless.
            if (tabsContextMenu.getWidgetIndex(closeTabMenuItem) != -1) {
                tabsContextMenu.remove(closeTabMenuItem);
            }
            if (tabsContextMenu.getWidgetIndex(closeOtherTabsMenuItem) != -1) {
                tabsContextMenu.remove(closeOtherTabsMenuItem);
            }
            if (tabsContextMenu.getWidgetIndex(closeOtherLeftTabsMenuItem) != -1) {
                tabsContextMenu.remove(closeOtherLeftTabsMenuItem);
            }
            if (tabsContextMenu.getWidgetIndex(closeOtherRightTabsMenuItem) != -1) {
                tabsContextMenu.remove(closeOtherRightTabsMenuItem);
            }

        }
    }

    @Override
    public void onBrowserEvent(Event event) {
        XElement target = event.getEventTarget().cast();
        if (target == null) {
            return;
        }

        // A click inside either scroll button is handled here and not passed to super, so the
        // strip scrolls to a tab boundary. The getter null checks cover appearances or states
        // without scroll buttons.
        if (event.getTypeInt() == Event.ONCLICK
                && ((getAppearance().getScrollRight(getElement()) != null
                     && target.isOrHasChild(getAppearance().getScrollRight(getElement())))
                    || (getAppearance().getScrollLeft(getElement()) != null
                        && target.isOrHasChild(getAppearance().getScrollLeft(getElement()))))) {
            switch (event.getButton()) {
                // Middle clicks on a scroll button are swallowed so they neither scroll nor reach
                // the middle-click close logic.
                case Event.BUTTON_MIDDLE:
                    event.stopPropagation();
                    return;
                default:
                    // Both checks run independently. If a target were inside both buttons, both
                    // scrolls would run.
                    if (getAppearance().getScrollLeft(getElement()) != null
                        && target.isOrHasChild(getAppearance().getScrollLeft(getElement()))) {
                        event.stopPropagation();
                        onScrollLeft();
                    }
                    if (getAppearance().getScrollRight(getElement()) != null
                        && target.isOrHasChild(getAppearance().getScrollRight(getElement()))) {
                        event.stopPropagation();
                        onScrollRight();
                    }
            }
        } else {
            super.onBrowserEvent(event);
        }
    }

    /**
     * @return контекстное меню вкладки
     */
    @Nonnull
    public Menu getTabsContextMenu() {
        // The hide handler is attached once, at creation, so each hide clears the per-tab state.
        if (tabContextMenu == null) {
            tabContextMenu = new Menu();
            tabContextMenu.addHideHandler(this::onHideTabContextMenu);
        }
        return tabContextMenu;
    }

    /**
     * @param itemConfig (вкладка)
     * @return соответствующий контрол
     */
    public Widget getWidget(TabItemConfig itemConfig) {
        // Matches by identity of the config object. Guava's find throws NoSuchElementException
        // when no tab has this config.
        return Iterables.find(this, w -> getConfig(w) == itemConfig);
    }

    @Override
    protected void onClick(Event event) {
        com.sencha.gxt.core.client.dom.XElement target = event.getEventTarget().cast();
        Element item = findItem(target);
        Widget w = null;
        if (item != null) {
            w = getWidget(itemIndex(item));
        }
        // Computed before super.onClick, which may activate the clicked tab. A tool item disabled
        // on inactive tabs therefore reacts only if its tab was already active before the click.
        boolean tabIsActive = (w != null) && (w == getActiveWidget());
        switch (event.getButton()) {
            case Event.BUTTON_MIDDLE:
                // Middle click on a tab closes it only when its config is closable, and it stops
                // propagation either way. A middle click outside any tab does nothing.
                if (w != null) {
                    event.stopPropagation();
                    if (getConfig(w).isClosable()) {
                        close(w);
                    }
                }
                return;
            default:
                super.onClick(event);
        }

        if (getAppearance().isToolItem(target) && getConfig(w) instanceof AbiTabItemConfig) {
            AbiTabItemConfig config = (AbiTabItemConfig)getConfig(w);
            // Tool buttons identify themselves through this attribute. It must equal the id of one
            // of the tab config's tool items, otherwise the exception below is thrown.
            String toolItemId = target.getAttribute("data-tabToolItemId");

            TabToolItem toolItem =
                    Iterables.tryFind(config.getToolItems(), t -> t.getId().equals(toolItemId)).orNull();
            if (toolItem == null) {
                throw new IllegalStateException("Информация о кнопка вкладки не найдена в конфигурации");
            }
            if (toolItem.isDisabledOnInactiveTab() && !tabIsActive) {
                return;
            }
            TabToolItemClickEvent.fire(this, config, toolItem);
        }
    }

    protected void onItemContextMenu(final Widget item, int x, int y) {
        TabItemConfig c = getConfig(item);

        // Before showing the menu, the close items are enabled according to the clicked tab. With
        // tabs A, B, C and B clicked, "left" and "right" are enabled. With A clicked, only "right"
        // is enabled. "Close others" needs at least one other closable tab.
        if (isCloseContextMenu()) {
            closeTabMenuItem.setEnabled(c.isClosable());

            int widgetCount = getWidgetCount();
            closeOtherLeftTabsMenuItem.setEnabled((widgetCount > 1) && (getWidgetIndex(item) != 0));
            closeOtherRightTabsMenuItem.setEnabled((widgetCount > 1) && (getWidgetIndex(item) != widgetCount - 1));

            boolean hasClosable = false;
            for (int i = 0; i < widgetCount; i++) {
                Widget item2 = getWidget(i);
                TabItemConfig config = getConfig(item2);
                if (config.isClosable() && (item2 != item)) {
                    hasClosable = true;
                    break;
                }
            }
            MenuItem m = closeOtherTabsMenuItem;
            m.setEnabled(hasClosable);
        }
        // The clicked tab's own menu items are appended after the standard ones.
        // onHideTabContextMenu removes them again, so they do not pile up across openings.
        if (tabContextMenu != null) {
            contextMenuItemWidget = item;
            contextMenuTabItemConfig = c;
            if (c instanceof AbiTabItemConfig) {
                AbiTabItemConfig abiTabItemConfig = (AbiTabItemConfig)c;
                for (Item tabMenuItem : abiTabItemConfig.getMenuItems()) {
                    tabContextMenu.add(tabMenuItem);
                }
            }
            tabContextMenu.showAt(x, y);
        }
    }

    @Override
    protected void onRightClick(Event event) {
        com.sencha.gxt.core.client.dom.XElement target = event.getEventTarget().cast();
        // Only right clicks inside the tab bar are handled. A right click on a tab, other than on
        // its close element, first makes that tab active.
        if (getAppearance().getBar(getElement()).isOrHasChild(target)) {
            Element item = findItem(target);
            if (item != null) {
                Widget w = getWidget(itemIndex(item));
                boolean close = getAppearance().isClose(target);
                if ((!close) && (w != getActiveWidget())) {
                    setActiveWidget(w);
                }
            }
            // Deferred so that the base right-click handling runs after the current event finishes
            // and after the tab switch above.
            Scheduler.get().scheduleDeferred(() -> super.onRightClick(event));
        }
    }

    private void close(@Nonnull List<Widget> widgets) {
        for (Widget widget : widgets) {
            close(widget);
        }
    }

    private MenuItem createMenuItem(String text) {
        // Every created item shares one selection handler, which tells them apart by identity.
        return new MenuItem(text, this::handleMenuItemSelection);
    }

    private List<Widget> getAllClosableWidgets() {
        // Closable tabs to the right come first, then those to the left. The clicked tab itself is
        // never included.
        List<Widget> result = getClosableWidgetsRight();
        result.addAll(getClosableWidgetsLeft());
        return result;
    }

    private List<Widget> getClosableWidgetsLeft() {
        // If contextMenuItemWidget is null, the index is -1 and this list is empty.
        int selectedIdx = getWidgetIndex(contextMenuItemWidget);
        List<Widget> result = new ArrayList<>();
        for (int i = 0; i < selectedIdx; i++) {
            if (getConfig(getWidget(i)).isClosable()) {
                result.add(getWidget(i));
            }
        }
        return result;
    }

    private List<Widget> getClosableWidgetsRight() {
        int selectedIdx = getWidgetIndex(contextMenuItemWidget);
        List<Widget> result = new ArrayList<>();
        // If contextMenuItemWidget is null, the index is -1 and the loop starts at 0, so every
        // closable tab is listed.
        for (int i = selectedIdx + 1; i < getWidgetCount(); i++) {
            if (getConfig(getWidget(i)).isClosable()) {
                result.add(getWidget(i));
            }
        }
        return result;
    }

    /** Вычисляет позицию прокрутки, при которой граница ближайшей вкладки совпадает с краем области */
    private int getNewScrollPosition(boolean scroolToLeft) {

        int scrollArea = getScrollArea();
        int scrollPosition = getScrollPos();
        int scrollWidth = getScrollWidth();

        // The child nodes of the strip wrap's first element are walked in order. Each node's width
        // includes its left and right margins.
        NodeList<Node> tabs = getAppearance().getStripWrap(getElement()).getFirstChildElement().getChildNodes();
        int tabsWidth = 0;

        // The last two child nodes are skipped and never counted as tabs.
        for (int i = 0; i < tabs.getLength() - 2; i++) {
            XElement element = tabs.getItem(i).<XElement>cast();
            int elementWidth = element.getWidth(true)
                               + element.getMargins(com.sencha.gxt.core.client.Style.Side.LEFT)
                               + element.getMargins(com.sencha.gxt.core.client.Style.Side.RIGHT);

            // Scrolling left returns the start of the tab that contains the current scroll
            // position. With 100-px tabs and a position of 250, the loop returns 200.
            if (scroolToLeft) {
                if (tabsWidth + elementWidth >= scrollPosition) {
                    return tabsWidth;
                }
                tabsWidth += elementWidth;
            } else {
                // Scrolling right finds the first tab whose right edge lies beyond the visible
                // area and aligns that edge with the right border. With a 300-px area, position 0
                // and 100-px tabs, the edge at 400 gives 100. The result is capped at scrollWidth
                // - scrollArea.
                tabsWidth += elementWidth;
                if (tabsWidth - scrollArea > scrollPosition) {
                    return Math.min(scrollWidth - scrollArea, tabsWidth - scrollArea);
                }
            }
        }
        // If no tab qualifies, the current position is returned, so the caller does not scroll.
        return scrollPosition;
    }

    private int getScrollArea() {
        // Visible width of the strip wrap, never negative.
        return Math.max(0, getAppearance().getStripWrap(getElement()).getClientWidth());
    }

    private int getScrollPos() {
        return getAppearance().getStripWrap(getElement()).getScrollLeft();
    }

    /**
     * Full content width: the strip edge's x offset within the wrap plus the part already scrolled
     * out of view.
     */
    private int getScrollWidth() {
        return getAppearance().getStripEdge(getElement())
               .getOffsetsTo(getStripWrap())
               .getX()
               + getScrollPos();
    }

    private void handleMenuItemSelection(SelectionEvent<MenuItem> event) {
        MenuItem mi = event.getSelectedItem();
        // Each close action acts on the tab recorded when the menu opened, not on the active tab.
        if (mi == closeTabMenuItem) {
            close(contextMenuItemWidget);
        } else if (mi == closeOtherLeftTabsMenuItem) {
            close(getClosableWidgetsLeft());
        } else if (mi == closeOtherRightTabsMenuItem) {
            close(getClosableWidgetsRight());
        } else if (mi == closeOtherTabsMenuItem) {
            close(getAllClosableWidgets());
        }
    }

    private void onHideTabContextMenu(HideEvent event) {
        // Removes only the per-tab items added in onItemContextMenu, then clears the recorded tab
        // and config.
        if (contextMenuTabItemConfig instanceof AbiTabItemConfig) {
            AbiTabItemConfig config = (AbiTabItemConfig)contextMenuTabItemConfig;
            for (Item item : config.getMenuItems()) {
                getTabsContextMenu().remove(item);
            }
        }
        contextMenuItemWidget = null;
        contextMenuTabItemConfig = null;
    }

    private void onScrollLeft() {
        int pos = getScrollPos();
        int s = getNewScrollPosition(true);
        // Scrolls only when the computed position differs from the current one.
        if (s != pos) {
            scrollTo(s, getAnimScroll());
        }
    }

    private void onScrollRight() {
        int pos = getScrollPos();
        int s = getNewScrollPosition(false);
        if (s != pos) {
            scrollTo(s, getAnimScroll());
        }
    }

    private void scrollTo(int pos, boolean animate) {
        com.sencha.gxt.core.client.dom.XElement stripWrap = getStripWrap();
        // When animated, the scroll buttons are refreshed after the animation ends, when the final
        // position is known. Otherwise they are refreshed right after setting the position.
        if (animate) {
            Fx fx = new Fx();
            fx.addAfterAnimateHandler(new AfterAnimateEvent.AfterAnimateHandler() {
                public void onAfterAnimate(AfterAnimateEvent event) {
                    getAppearance().updateScrollButtons(getElement());
                }
            });
            stripWrap.<com.sencha.gxt.fx.client.FxElement>cast().scrollTo(com.sencha.gxt.core.client.Style.ScrollDirection.LEFT, pos, true, fx);
        } else {
            stripWrap.setScrollLeft(pos);
            getAppearance().updateScrollButtons(getElement());
        }
    }


}
