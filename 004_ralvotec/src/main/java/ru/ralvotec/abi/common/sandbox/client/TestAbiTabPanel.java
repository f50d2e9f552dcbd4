/*
 * Shows a tab panel whose shared tab context menu carries two extra items; choosing one shows the
 * item's text in an alert. The first tab has its own menu item and holds a nested panel of
 * bottom-styled tabs built by createBottomTabs. The other tabs are labels, some added with a
 * config object and some with a plain title.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Arrays;
import java.util.Collections;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.TabToolItem;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.tools.AbiTools;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestAbiTabPanel extends CompositeLayout
{
    public TestAbiTabPanel()
    {
        AbiTabPanel tabPanel = new AbiTabPanel();
        tabPanel.setCloseContextMenu(true);

        // Items added here go into the menu the panel returns, so they sit beside anything the
        // panel already puts there. One selection handler serves them all.
        Menu contextMenu = tabPanel.getTabsContextMenu();
        contextMenu.add(new MenuItem("Shared Item1"));
        contextMenu.add(new MenuItem("Shared Item2"));
        contextMenu.addSelectionHandler(this::tabsContentMenuItemSelected);

        AbiTabItemConfig config = new AbiTabItemConfig("Tab1", true);
        // Only Tab1 gets a menu item of its own, in addition to the shared ones.
        config.setMenuItems(Arrays.asList(new Item[] {new MenuItem("Tab1 Menu Item")}));
        tabPanel.add(createBottomTabs(), config);
        tabPanel.add(new Label("Tab2"), "Tab2");
        tabPanel.add(new Label("Tab3"), new AbiTabItemConfig("Tab3", true));
        tabPanel.add(new Label("Tab4"), "Tab4");
        tabPanel.add(new Label("Tab5"), new AbiTabItemConfig("Tab5", true));
        tabPanel.add(new Label("Tab6"), "Tab6");
        tabPanel.add(new Label("Closable Tab with very very long name"), new AbiTabItemConfig("Closable Tab with very very long name in " +
                "header", true));

        initWidget(tabPanel);
    }

    /**
     * Builds three closable tabs, all titled "Bottom tab". The first two carry two tool items each
     * and the third carries one, all with the same double-down icon. The panel is wrapped in a
     * vertical container with a margin of 5 on every side.
     */
    private Widget createBottomTabs()
    {
        VerticalLayoutContainer vlc = new VerticalLayoutContainer();
        AbiTabPanel tabPanel = new AbiTabPanel((AbiTabPanel.AbiTabPanelAppearance) GWT.create(AbiTabPanel.AbiPlainTabPanelBottomAppearance
                .class));

        AbiTabItemConfig cfg = new AbiTabItemConfig("Bottom tab");
        cfg.setClosable(true);

        cfg.setToolItems(Arrays.asList(new TabToolItem("test", AbiTools.RESOURCES.doubleDownIcon()), new TabToolItem("test",
                AbiTools.RESOURCES.doubleDownIcon())));
        tabPanel.add(new Label("Bottom tab"), cfg);

        // A new config object is made for each tab rather than changing the one already passed to
        // add.
        cfg = new AbiTabItemConfig("Bottom tab");
        cfg.setClosable(true);
        cfg.setToolItems(Arrays.asList(new TabToolItem("test", AbiTools.RESOURCES.doubleDownIcon()), new TabToolItem("test",
                AbiTools.RESOURCES.doubleDownIcon())));
        tabPanel.add(new Label("Bottom tab"), cfg);

        cfg = new AbiTabItemConfig("Bottom tab");
        cfg.setClosable(true);
        TabToolItem toolItem = new TabToolItem("test", AbiTools.RESOURCES.doubleDownIcon());
        cfg.setToolItems(Collections.singletonList(toolItem));
        tabPanel.add(new Label("Bottom tab"), cfg);

        vlc.add(tabPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1, new Margins(5)));
        return vlc;
    }

    /**
     * Casts the selected item to MenuItem to read its text; selecting an Item of any other kind
     * would throw a ClassCastException here.
     */
    private void tabsContentMenuItemSelected(SelectionEvent<Item> e)
    {
        Window.alert("Tab context menu item selected: " + ((MenuItem) e.getSelectedItem()).getText());
    }

}
