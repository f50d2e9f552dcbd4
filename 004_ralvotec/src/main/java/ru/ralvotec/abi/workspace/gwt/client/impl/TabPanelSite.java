/*
 * Shows each site item as a tab of an AbiTabPanel. The tab's widget is a placeholder
 * VerticalLayoutContainer kept by item id, and the item's real component lives inside it, so
 * content can be dropped or swapped while the tab stays. An ordered list holds items whose content
 * is attached; past keepTabs the oldest placeholder is cleared, and showing that tab again
 * re-attaches it. Updatable items get refresh controls that update the item or replace it in the
 * same tab.
 */
package ru.ralvotec.abi.workspace.gwt.client.impl;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.event.BeforeCloseEvent;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.errai.ioc.client.container.IOC;

import ru.ralvotec.abi.common.gwt.client.events.TabToolItemClickEvent;
import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabItemConfig;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.TabToolItem;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.ContentService;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.tools.AbiTools;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemUpdateMode;
import ru.ralvotec.abi.workspace.gwt.client.events.SiteItemSelectedEvent;
import ru.ralvotec.abi.workspace.gwt.client.resources.WorkspaceResources;

public class TabPanelSite extends BaseSiteHost {
  
  private static final String SITE_ITEM_ID_KEY = "siteItemId";
  protected static final String SITE_ITEM_KEY = "siteItem";
  /**
   * Shared by the refresh tool button tooltip and the matching context-menu item.
   */
  private static final String TOOLS_CAPTION = "Обновить содержимое вкладки";
  private static final String TAB_TOOL_ITEM_UPDATE = "update";

  protected final AbiTabPanel tabPanel;
  /**
   * Item id to the placeholder that is the tab's widget; on replacement the placeholder is
   * re-keyed to the new item's id.
   */
  protected final Map<String, VerticalLayoutContainer> fakeComponents = new HashMap<>(0);
  /**
   * Items whose content is attached, oldest first; the tail is the most recently shown or added.
   */
  private final List<SiteItem> fifo = new ArrayList<>(0);

  /**
   * Upper bound on the fifo size; zero or a negative value turns eviction off.
   */
  private final int keepTabs;

  public TabPanelSite(AbiTabPanel tabPanel, int keepTabs) {

    this.tabPanel = tabPanel;
    this.keepTabs = keepTabs;
    this.tabPanel.setAnimScroll(false);
    this.tabPanel.setTabScroll(true);
    this.tabPanel.setCloseContextMenu(true);

    this.tabPanel.addBeforeCloseHandler(this::onBeforeCloseItem);
    this.tabPanel.addBeforeSelectionHandler(this::onBeforeTabSelection);
    this.tabPanel.addTabToolItemClickEventHandler(this::onTabToolItemClick);

    this.tabPanel.getTabsContextMenu().addSelectionHandler(this::onTabContextMenuItemSelected);

    tabPanel.setAutoSelect(false);
  }

  @Override
  public Widget asWidget() {
    return tabPanel;
  }

  public void updateHeaderSiteItem(String siteItemId, String title, ImageResource icon) {
    SiteItem siteItem = getById(siteItemId);
    if (siteItem != null) {
      Widget component = fakeComponents.get(siteItem.getId());
      if (component != null) {
        // A null title or icon falls back to the item's own, and the tab config, refresh controls
        // included, is rebuilt from scratch.
        tabPanel.update(component, createTabItemConfig(siteItem, title != null ? title : siteItem.getTitle(), icon != null ? icon : siteItem.getIcon()));
      }
    }
  }

  @Override
  protected void addItem(final SiteItem siteItem) {

    // The placeholder must be registered before addToFifo, which looks it up by id to attach the
    // item's component.
    VerticalLayoutContainer fakeComponent = createFakeContainer(siteItem);
    fakeComponents.put(siteItem.getId(), fakeComponent);
    addToFifo(siteItem);

    tabPanel.add(fakeComponent, createTabItemConfig(siteItem, siteItem.getTitle(), siteItem.getIcon()));
  }

  protected void fireSiteItemSelectedEvent(SiteItem siteItem) {
    Application.fire(new SiteItemSelectedEvent(siteItem, this));
  }

  protected void onBeforeCloseItem(BeforeCloseEvent<Widget> event) {
    // do nothing
  }

  @Override
  protected void removeItem(String siteItemId) {
    SiteItem siteItem = getById(siteItemId);
    tabPanel.remove(fakeComponents.get(siteItem.getId()));
    fakeComponents.remove(siteItem.getId());
    fifo.remove(siteItem);
  }

  protected void replaceSiteItem(final SiteItem siteItem, SiteItem newSiteItem) {
    // Nothing changes until the old item accepts the close; the new item is then set up in a
    // deferred task, after the current event handling returns, inside the same placeholder and so
    // the same tab.
    siteItem.closeRequest(() -> {
      VerticalLayoutContainer component = fakeComponents.remove(siteItem.getId());
      // The old item is detached from the placeholder once the close is accepted, so tool clicks
      // until the swap find no site item.
      WidgetUtils.setData(component, SITE_ITEM_ID_KEY, null);
      WidgetUtils.setData(component, SITE_ITEM_KEY, null);
      siteItem.onDeactivated(this);
      component.clear();
      unregisterSiteItem(siteItem);

      Scheduler.get().scheduleDeferred(() -> {
        setSiteItemToFakeComponent(newSiteItem, component);
        component.forceLayout();

        fakeComponents.put(newSiteItem.getId(), component);
        registerSiteItem(newSiteItem);
        newSiteItem.onAttached(this);
        // The new item takes the old one's fifo slot; if the old content had been evicted it is
        // appended instead, e.g. keepTabs 2 and [B, C] become [B, C, A'] and then [C, A'] with B
        // cleared.
        if (fifo.contains(siteItem)) {
          fifo.set(fifo.indexOf(siteItem), newSiteItem);
        } else {
          fifo.add(newSiteItem);
          if (keepTabs > 0 && fifo.size() > keepTabs) {
            fakeComponents.get(fifo.remove(0).getId()).clear();
          }
        }
        newSiteItem.onActivated(this);
      });
    });
  }

  private void addToFifo(SiteItem siteItem) {
    // An item already in fifo has its content attached, so it only moves to the end as most
    // recently used.
    if (fifo.contains(siteItem)) {
      fifo.remove(siteItem);
      fifo.add(siteItem);
      return;
    }

    fifo.add(siteItem);

    fakeComponents.get(siteItem.getId()).add(ensureIsComponent(siteItem), new VerticalLayoutData(1.0, 1.0));

    // drop the content of the oldest tab when more than keepTabs are kept
    if (keepTabs > 0) {
      // With keepTabs 2, adding A, B and C gives [A, B, C], so A leaves and its placeholder is
      // cleared, leaving [B, C]; showing A again re-adds its component and evicts B.
      if (fifo.size() > keepTabs) {
        SiteItem firstOff = fifo.remove(0);
        fakeComponents.get(firstOff.getId()).clear();
      }
    }
  }

  private VerticalLayoutContainer createFakeContainer(SiteItem siteItem) {
    VerticalLayoutContainer container = new VerticalLayoutContainer();
    container.setData(SITE_ITEM_KEY, siteItem);
    container.setData(SITE_ITEM_ID_KEY, siteItem.getId());

    // Each show marks the item as most recently used and re-attaches evicted content; the data is
    // null once a replacement has detached the item.
    container.addBeforeShowHandler(e -> {
      SiteItem shownItem = (SiteItem) e.getSource().getData(SITE_ITEM_KEY);
      if (shownItem != null) {
        addToFifo(shownItem);
      }
    });

    return container;
  }

  private AbiTabItemConfig createTabItemConfig(final SiteItem siteItem, String title, ImageResource icon) {
    AbiTabItemConfig tabItemConfig = new AbiTabItemConfig(title, siteItem.isClosable());
    tabItemConfig.setIcon(icon);

    // Refresh controls appear only for updatable items: a tool button disabled on inactive tabs,
    // and a context-menu item flagged siteItemUpdate that carries the item id.
    if (siteItem.getUpdateMode() != SiteItemUpdateMode.None) {
      TabToolItem update = new TabToolItem(TAB_TOOL_ITEM_UPDATE, AbiTools.RESOURCES.refreshSmall());
      update.setTitle(TOOLS_CAPTION);
      update.setDisabledOnInactiveTab(true);
      tabItemConfig.setToolItems(Arrays.asList(update));


      MenuItem miUpdate = new MenuItem(TOOLS_CAPTION);
      miUpdate.setData("siteItemUpdate", true);
      miUpdate.setData(SITE_ITEM_ID_KEY, siteItem.getId());
      miUpdate.setIcon(WorkspaceResources.INSTANCE.refresh());
      tabItemConfig.setMenuItems(Arrays.asList(miUpdate));
    }

    return tabItemConfig;
  }

  protected void onBeforeTabSelection(BeforeSelectionEvent<Widget> event) {
  }

  private void onTabContextMenuItemSelected(SelectionEvent<Item> e) {
    MenuItem miSelected = (MenuItem) e.getSelectedItem();
    if (miSelected.getData("siteItemUpdate") != null) {
      // Menu items without the siteItemUpdate flag are ignored; the item is found again by id at
      // click time.
      recreateSiteItemContent(getById((String) miSelected.getData(SITE_ITEM_ID_KEY)));
    }
  }

  private void onTabToolItemClick(TabToolItemClickEvent e) {
    switch (e.getTabToolItem().getId()) {
      case TAB_TOOL_ITEM_UPDATE:
        SiteItem siteItem = (SiteItem) WidgetUtils.getData(tabPanel.getWidget(e.getTabItemConfig()), SITE_ITEM_KEY);
        if (siteItem != null) {
          recreateSiteItemContent(siteItem);
        }
        break;

      default:
        break;
    }
  }

  private void recreateSiteItemContent(SiteItem siteItem) {
    // DelegateToHost makes the host build a new item for the same navigation item through the
    // ContentService bean and swap it into the tab; any other mode lets the item update itself.
    if (siteItem.getUpdateMode() == SiteItemUpdateMode.DelegateToHost) {
      SiteItem newSiteItem = IOC.getBeanManager().lookupBean(ContentService.class)
              .getInstance()
              .createSiteItem(siteItem.getNavigationItem());
      replaceSiteItem(siteItem, newSiteItem);
    } else {
      siteItem.update(this);
    }
  }

  private void setSiteItemToFakeComponent(SiteItem siteItem, VerticalLayoutContainer fakeComponent) {
    fakeComponent.setData(SITE_ITEM_ID_KEY, siteItem.getId());
    fakeComponent.setData(SITE_ITEM_KEY, siteItem);
    fakeComponent.add(ensureIsComponent(siteItem), new VerticalLayoutData(1.0, 1.0));
  }

}
