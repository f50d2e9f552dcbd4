/*
 * Content panel that holds the workspace tab panel, shows breadcrumbs in place of the header text
 * and toggles the workspace between maximized and normal views. A toggle can come from a header
 * double-click, a double-click on a tab strip entry, the max/min tool item on a tab, Ctrl with 'M'
 * or key code 109, or the header tool buttons; every path ends in maximize() or minimize(). Those
 * two do nothing unless the workspace reports maximize support, and they keep the header buttons
 * and every tab's max/min tool item in step. initialize() creates the buttons they touch, so it
 * must run before any toggle.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.button.ToolButton;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.common.gwt.client.events.TabToolItemClickEvent;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.TabToolItem;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.tools.AbiTools;
import ru.ralvotec.abi.workspace.gwt.client.Application;

public class AbiWorkspaceContentPanel extends ContentPanel {

    private static final String TAB_TOOL_ITEM_MIN_TITLE = "Свернуть";
    private static final String TAB_TOOL_ITEM_MAX_TITLE = "На всю страницу";
    /**
     * Id that marks the max/min tool item on a tab; click handling and icon updates find the item
     * by this id.
     */
    private static final String TAB_TOOL_ITEM_MAXMIN_ID = "maxmin";
    public static final int MARGIN = 4;
    private final AbiTabPanel tabs;
    private ToolButton showTabsBtn;
    private Menu tabsMenu;
    /**
     * One handler is shared by every tab menu item: it reads the widget stored under "tab" and
     * activates that tab.
     */
    private SelectionHandler<Item> handler;
    private final Breadcrumb breadcrumb;
    private ToolButton maximizeBtn;
    private ToolButton minimizeBtn;

    public AbiWorkspaceContentPanel() {
        super(GWT.<ContentPanelAppearance>create(AbiWorkspaceContentPanelAppearance.class));
        // add() appends a max/min tool item to each new tab's config, and setActiveWidget
        // re-checks whether the tab list button should show.
        tabs = new AbiTabPanel(GWT.<AbiTabPanel.AbiTabPanelAppearance>create(AbiContentTabPanelAppearance.class)) {

            @Override
            public void add(Widget child, TabItemConfig config) {
                super.add(child, upgradeTabItemConfig(config));
            }

            @Override
            public void setActiveWidget(Widget item) {
                super.setActiveWidget(item);
                checkShowTabsBtn();
            }
        };
        tabs.addTabToolItemClickEventHandler(this::onTabToolItemClick);
        tabs.addDomHandler((DoubleClickHandler) this::onTabDoubleClick, DoubleClickEvent.getType());

        setBodyBorder(false);
        setBorders(false);
        add(tabs);
        breadcrumb = new Breadcrumb();
        final XElement textElement = getHeader().getAppearance().getTextElem(getHeader().getElement());
        // Подменяем текст заголовка хлебными крошками
        textElement.removeChildren();
        // The breadcrumb element is inserted by hand rather than added as a child widget, which is
        // why doAttachChildren and doDetachChildren attach it explicitly.
        textElement.appendChild(breadcrumb.getElement());
        // Активация перехвата событий
        textElement.addEventsSunk(Event.ONDBLCLICK);
        Event.setEventListener(textElement, event -> {
            if (event.getTypeInt() == Event.ONDBLCLICK) {
                // Only double clicks on the header text toggle the view.
                toggleFullViewport();
            }
        });
        // The preview handler sees native events from the whole page, not just this panel. With
        // Ctrl held and key code 'M' or 109, the default action is suppressed for every event
        // type, but the toggle runs only on key-up, deferred until the current event has finished
        // dispatching.
        Event.addNativePreviewHandler(event -> {
            NativeEvent e = event.getNativeEvent();
            if (e.getCtrlKey() && (e.getKeyCode() == 109 || e.getKeyCode() == 'M')) {
                e.preventDefault();
                if (event.getTypeInt() == Event.ONKEYUP) {
                    Scheduler.get().scheduleDeferred(() -> toggleFullViewport());
                }
            }
        });
    }

    public AbiTabPanel getTabs() {
        return tabs;
    }

    /**
     * Needs Application.getWorkspace() to be available; it creates the header tool buttons and
     * then initializes the breadcrumb.
     */
    public void initialize() {
        initToolButtons();
        breadcrumb.initialize();
    }

    @Override
    protected void doAttachChildren() {
        super.doAttachChildren();
        ComponentHelper.doAttach(breadcrumb);
    }

    @Override
    protected void doDetachChildren() {
        super.doDetachChildren();
        ComponentHelper.doDetach(breadcrumb);
    }

    /**
     * No-op without maximize support, which is also the case where initToolButtons creates no
     * max/min buttons. Otherwise it hides maximize, shows minimize and switches every tab's tool
     * item to the minimize icon.
     */
    protected void maximize() {
        if (Application.getWorkspace().isMaximizeSupported()) {
            Application.getWorkspace().maximize();
            maximizeBtn.setVisible(false);
            minimizeBtn.setVisible(true);
            updateMaxMinTabToolItems(true);
        }
    }

    protected void minimize() {
        if (Application.getWorkspace().isMaximizeSupported()) {
            Application.getWorkspace().minimize();
            maximizeBtn.setVisible(true);
            minimizeBtn.setVisible(false);
            updateMaxMinTabToolItems(false);
        }
    }

    /**
     * The tab list button shows only with two or more tabs: one tab hides it, two show it. It is
     * null until initToolButtons runs, since setActiveWidget can fire earlier, and setVisible is
     * called only when the visibility actually changes.
     */
    private void checkShowTabsBtn() {
        if (showTabsBtn != null) {
            int widgetCount = tabs.getWidgetCount();
            if (showTabsBtn.isVisible() != widgetCount > 1) {
                showTabsBtn.setVisible(widgetCount > 1);
            }
        }
    }

    /**
     * The icon and title name the action a click will take: when maximized the item offers
     * minimize, otherwise maximize.
     */
    private TabToolItem createMaxMinToolButton(boolean maximized) {
        TabToolItem maxminToolItem;
        if (maximized) {
            maxminToolItem = new TabToolItem(TAB_TOOL_ITEM_MAXMIN_ID, AbiTools.RESOURCES.minimizeIcon());
            maxminToolItem.setTitle(TAB_TOOL_ITEM_MIN_TITLE);
        } else {
            maxminToolItem = new TabToolItem(TAB_TOOL_ITEM_MAXMIN_ID, AbiTools.RESOURCES.maximizeIcon());
            maxminToolItem.setTitle(TAB_TOOL_ITEM_MAX_TITLE);
        }
        return maxminToolItem;
    }

    /**
     * The menu is created once, but its items are rebuilt on every call so it lists the current
     * tabs in panel order, each item holding its tab widget under "tab".
     */
    private Menu getTabsMenu() {
        if (tabsMenu == null) {
            tabsMenu = new AbiMenu();
            handler = event -> {
                Widget w = (Widget) event.getSelectedItem().getData("tab");
                tabs.setActiveWidget(w);
            };
        }
        tabsMenu.clear();
        for (Widget w : tabs) {
            TabItemConfig config = tabs.getConfig(w);
            MenuItem mi = new MenuItem(config.getText());
            mi.setData("tab", w);
            mi.addSelectionHandler(handler);
            tabsMenu.add(mi);
        }

        return tabsMenu;
    }

    private void initToolButtons() {
        if (Application.getWorkspace().isMaximizeSupported()) {
            minimizeBtn = new ToolButton(ToolButton.MINIMIZE);
            minimizeBtn.addSelectHandler(event -> minimize());
            // Only one of the pair is visible at a time; maximize() and minimize() swap them.
            minimizeBtn.setVisible(false);
            addTool(minimizeBtn);
            maximizeBtn = new ToolButton(ToolButton.MAXIMIZE);
            maximizeBtn.addSelectHandler(event -> maximize());
            maximizeBtn.setTitle("На всю страницу");
            addTool(maximizeBtn);
            // An empty 5px label spaces the max/min buttons apart from the tab list button.
            Label separator = new Label();
            separator.setWidth("5px");
            addTool(separator);
        }
        showTabsBtn = new ToolButton(ToolButton.DOUBLEDOWN);
        showTabsBtn.addSelectHandler(event -> showTabsList());
        showTabsBtn.setTitle("Список вкладок");
        // Tabs may already exist at this point, so visibility is set from the current count before
        // the button is added.
        checkShowTabsBtn();
        addTool(showTabsBtn);
    }

    private void onTabDoubleClick(DoubleClickEvent event) {
        // The handler sits on the whole tab panel; it toggles only when the target lies inside the
        // tab bar and has an li ancestor within 5 levels.
        XElement eventTarget = event.getNativeEvent().getEventTarget().cast();
        if (tabs.getAppearance().getBar(tabs.getElement()).isOrHasChild(eventTarget)
            && eventTarget.findParent("li", 5) != null) {
            toggleFullViewport();
        }
    }

    private void onTabToolItemClick(TabToolItemClickEvent event) {
        // Only the max/min id is handled; other tool item ids are ignored.
        switch (event.getTabToolItem().getId()) {
            case TAB_TOOL_ITEM_MAXMIN_ID :
                toggleFullViewport();
                break;
        }
    }

    private void showTabsList() {
        getTabsMenu().show(showTabsBtn);
    }

    private void toggleFullViewport() {
        // The direction comes from the workspace's own isMaximized(), not from which header button
        // is visible.
        if (Application.getWorkspace().isMaximizeSupported()) {
            if (Application.getWorkspace().isMaximized()) {
                minimize();
            } else {
                maximize();
            }
        }
    }


    /**
     * Only tabs with an AbiTabItemConfig carry tool items. Each max/min item gets the icon and
     * title of the opposite action, then tabs.update re-renders the tab with the changed config.
     */
    private void updateMaxMinTabToolItems(boolean maximized) {
        for (int i = 0; i < tabs.getWidgetCount(); i++) {
            Widget tabWidget = tabs.getWidget(i);
            TabItemConfig tabConfig = tabs.getConfig(tabWidget);
            if (tabConfig instanceof AbiTabItemConfig) {
                AbiTabItemConfig abiTabItemConfig = (AbiTabItemConfig) tabs.getConfig(tabWidget);
                for (TabToolItem toolItem : abiTabItemConfig.getToolItems()) {
                    if (TAB_TOOL_ITEM_MAXMIN_ID.equals(toolItem.getId())) {
                        if (maximized) {
                            toolItem.setIcon(AbiTools.RESOURCES.minimizeIcon());
                            toolItem.setTitle(TAB_TOOL_ITEM_MIN_TITLE);
                        } else {
                            toolItem.setIcon(AbiTools.RESOURCES.maximizeIcon());
                            toolItem.setTitle(TAB_TOOL_ITEM_MAX_TITLE);
                        }
                    }
                }
                tabs.update(tabWidget, abiTabItemConfig);
            }
        }
    }

    /**
     * Changes the passed config in place, adding a max/min item that matches the current maximized
     * state; a plain TabItemConfig, or any config when maximize is unsupported, passes through
     * unchanged.
     */
    private TabItemConfig upgradeTabItemConfig(TabItemConfig config) {
        if (config instanceof AbiTabItemConfig && Application.getWorkspace().isMaximizeSupported()) {
            AbiTabItemConfig abiTabItemConfig = (AbiTabItemConfig) config;
            abiTabItemConfig.getToolItems().add(
                createMaxMinToolButton(Application.getWorkspace().isMaximized()));
        }
        return config;
    }
}
