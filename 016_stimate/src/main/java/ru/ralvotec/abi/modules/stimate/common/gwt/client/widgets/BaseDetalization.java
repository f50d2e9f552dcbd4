/*
 * A collapsible panel that shows one detail view per tab for the current master record. Each tab
 * item is a metadata object, and its view is built by the subclass on first expand and kept in a
 * card layout keyed by that item. Callers pass master records to delayedReloadData, which masks
 * the views and, after a 300 ms pause, runs reloadData. That method loads the record into the
 * views, or clears and masks them when the record is null, a group or, with blockByNewRecord, new.
 * Lazy views other than the active one are only marked dirty, and they load when their tab is
 * selected. Detail-loaded and before-selection events from the views and the tab bar are re-fired
 * from this panel.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.collect.FluentIterable;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetInjectDataSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabBar;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.tabbar.TabbedPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.events.DetailLoadedEvent;

public abstract class BaseDetalization<T extends BaseTableMetadata> extends TabbedPanel<T> implements DetailLoadedEvent.HasDetailLoadedEventHandler, HasBeforeSelectionHandlers<T> {

    /**
     * Debounces master-record changes. The record and editability are kept here, and the tab
     * selection handler also reads masterRecord as the current master record for lazy tabs.
     */
    private class DetailsDelayedLoadTask extends DelayedTask {
        private Record masterRecord;
        private boolean isMasterTableEditable;
        private final int delay = 300;

        @Override
        public void onExecute() {
            reloadData(masterRecord, isMasterTableEditable);
        }

        public void setMasterRecord(Record masterRecord, boolean isMasterTableEditable) {
            this.masterRecord = masterRecord;
            this.isMasterTableEditable = isMasterTableEditable;
            // Masks the views already built until the reload unmasks them. Before init the map is
            // empty, so nothing is masked.
            maskWidgets(null);
            // GXT's DelayedTask.delay cancels a pending run and restarts the wait, so rapid calls
            // lead to a single reload with the last record.
            delay(delay);
        }
    }


    private final GroupingHandlerRegistration groupingHandlerRegistration = new GroupingHandlerRegistration();
    /**
     * Maps each tab item to its view; it stays empty until init runs on first expand.
     */
    private final HashMap<T, DetailView> widgetMap = new HashMap<>(0);
    private final CardLayoutContainer cardLayoutContainer = new CardLayoutContainer();

    private final DetailsDelayedLoadTask delayedLoadTask = new DetailsDelayedLoadTask();
    private boolean dirty = true;

    private DetailLoadedEvent.DetailLoadedEventHandler detailLoadedEventHandler;

    /**
     * When false, new master records are loaded like saved ones instead of clearing the views.
     */
    private final boolean blockByNewRecord;
    /**
     * Set on first expand; the selection handler and reloadData do nothing while it is false.
     */
    private boolean initialized = false;

    /**
     * Defaults to blocking new master records.
     */
    public BaseDetalization(T ... detailMetadatas) {
      this(true, detailMetadatas);
    }
    
    public BaseDetalization(boolean blockByNewRecord, T ... detailMetadatas) {
        // Tab captions come from each metadata's getCaption.
        super(new TabBar<>(t->t.getCaption()));

        this.blockByNewRecord = blockByNewRecord;

            // Switches the visible card. For a lazy view left dirty by reloadData, it also loads
            // or clears the view using the record stored in the delayed task.
            tabBar.addSelectionHandler(e-> {
                if(initialized) {
                    DetailView detail = widgetMap.get(e.getSelectedItem());
                    cardLayoutContainer.setActiveWidget(detail.asWidget());

                    if (detail.supportLazyLoad() && detail.isDirty()) {
                        // Null, group and new master records clear the view instead of loading it.
                        // The new-record check here follows blockByNewRecord, as in reloadData.
                        if (delayedLoadTask.masterRecord == null || delayedLoadTask.masterRecord.isGroup() || (blockByNewRecord && delayedLoadTask.masterRecord.isNewRecord())) {
                            detail.clearData();
                        } else {
                            detail.loadData(delayedLoadTask.masterRecord);
                        }
                    }
                }
            });

            tabBar.addBeforeSelectionHandler(e->BeforeSelectionEvent.fire(this, e.getItem()));

        for(T dm : detailMetadatas) {
            tabBar.add(dm);
        }

        cardLayoutContainer.setBorders(false);
        // Starts collapsed, so no views exist until the user expands the panel and onExpand calls
        // init.
        this.setExpanded(false);
        this.setCollapsible(true);
        this.setAnimCollapse(false);
        this.setWidget(cardLayoutContainer);

        this.ensureDebugId("detailsPanel");

    }

    @Override
    protected void onExpand() {
        super.onExpand();
        // init runs once. initialized is set before init, so reloadData does not ignore the reload
        // that init schedules.
        if(!initialized) {
            initialized = true;
            init();
        }
    }


    @Override
    public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<T> handler) {
        return addHandler(handler, BeforeSelectionEvent.getType());
    }


    @Override
    public HandlerRegistration addDetailLoadedEventHandler(DetailLoadedEvent.DetailLoadedEventHandler handler) {
        return addHandler(handler, DetailLoadedEvent.TYPE);
    }

    public ContentPanel asContentPanel() {
        return this;
    }

    public HandlerRegistration addTabBarSelectionHandler(SelectionHandler<T> handler){
        return tabBar.addSelectionHandler(handler);
    }


    public void delayedReloadData(Record masterRecord, boolean isMasterTableEditable) {
        delayedLoadTask.setMasterRecord(masterRecord, isMasterTableEditable);
    }

    /**
     * Searches the views in card order and returns the first that supports record-set injection
     * and reports the given objType, or null when none matches. objType must not be null.
     */
    public RecordSetInjectDataSupport findRecordSetInjectDataSupport(String objType) {
        for(Widget widget : cardLayoutContainer) {
            if(widget instanceof RecordSetInjectDataSupport && widget instanceof HasObjType) {
                if(objType.equals(((HasObjType)widget).getObjType())) {
                    return (RecordSetInjectDataSupport) widget;
                }
            }
        }

        return null;
    }

    /**
     * Returns null before init or when no tab is active.
     */
    public Widget getActiveTabWidget() {
        return widgetMap.containsKey(tabBar.getActiveTabItem()) ? widgetMap.get(tabBar.getActiveTabItem()).asWidget() : null;
    }

    public int getActiveTabIndex(){ return tabBar.getActiveTabIndex();	}

    public List<Widget> getDetails() {
        List<Widget> list = new ArrayList<>();
        for(Widget w : cardLayoutContainer) {
            list.add(w);
        }
    	return list;
    }

    /**
     * Relies on init having filled widgetMap for the tab at this index.
     */
    public Widget getTab(int index) {
    	return widgetMap.get(tabBar.getTabItem(index)).asWidget();
    }
    
    public int getTabCount() {
    	return tabBar.getTabsCount();
    }

    public void setActiveTab(T item) { tabBar.setActive(item); }

    public T getActiveTab(){
        return tabBar.getActiveTabItem();
    }

    /**
     * Matches by identity; a widget that is not one of the views leaves the active tab unchanged.
     */
    public void setActiveTab(Widget widget) {
        for(Map.Entry<T, DetailView> e : widgetMap.entrySet()) {
        	if(e.getValue().asWidget() == widget) {
        		tabBar.setActive(e.getKey());
        		break;
        	}
        }
    }
    
    protected abstract DetailView createDetailView(T detailMetadata);

    /**
     * Builds the views in tab order. The reload and the default tab selection come last, so the
     * selection handler they trigger finds a complete widgetMap.
     */
    public void init() {
        for (int i = 0; i< tabBar.getTabsCount(); i++) {
            T tabItem = tabBar.getTabItem(i);
            DetailView dv = null;
            try {
                dv = createDetailView(tabItem);
            } catch(final  Exception e) {
                // A failing factory gets a placeholder label view, so the remaining tabs are still
                // built.
                dv = new LabelDetailView("При создании виджета возникла ошибка");
                // rethrow later so the error is reported without breaking the panel
                Scheduler.get().scheduleFixedDelay(()->{
                    try {
                        throw e;
                    } catch (Throwable thrown) {
                        // rethrow throws the original throwable itself. Its return type only lets
                        // the lambda end in a throw statement, because throwing the checked
                        // Exception e directly would need a throws clause the command cannot
                        // declare.
                        throw rethrow(thrown);
                    }
                }, 1000);
            }

            // Views that fire detail-loaded events get the shared forwarding handler.
            if(dv instanceof DetailLoadedEvent.HasDetailLoadedEventHandler) {
                ((DetailLoadedEvent.HasDetailLoadedEventHandler)dv).addDetailLoadedEventHandler(getDetailLoadedEventHandler());
            }

            widgetMap.put(tabItem, dv);

            cardLayoutContainer.add(dv);

            // Shows the card for a tab that was already active before the views existed.
            if (tabBar.getActiveTabItem() != null && tabBar.getActiveTabItem() == tabItem) {
                cardLayoutContainer.setActiveWidget(dv);
            }
        }

        // Reloads with whatever record delayedReloadData stored before the first expand, or masks
        // the views when none was stored.
        delayedLoadTask.delay(50);

        if (tabBar.getActiveTabItem() == null) {
            tabBar.setActive(tabBar.getTabItem(0));
        }
    }

    protected void reloadData(final Record masterRecord, final boolean isMasterTableEditable) {
        // A direct call supersedes a pending delayed run.
        delayedLoadTask.cancel();
        // Before the first expand nothing is built. When this is called from the task, the reload
        // that init schedules uses the same stored record again.
        if(!initialized) {
            return;
        }

        // Removes the masks that setMasterRecord or an earlier reload applied, before deciding per
        // view.
        forceUnmaskWidgets();

        groupingHandlerRegistration.removeHandler();

        // Captured once, so only the view visible at this moment loads eagerly.
        final Widget activeWidget = cardLayoutContainer.getActiveWidget();

        FluentIterable.from(widgetMap.entrySet()).forEach(entry -> {
            DetailView detailView = entry.getValue();

            // Loadable records are non-null and not groups. New records qualify only when
            // blockByNewRecord is false; for example, a new record with blockByNewRecord true
            // clears and masks every view.
            if(masterRecord != null && (!blockByNewRecord || !masterRecord.isNewRecord()) && !masterRecord.isGroup()) {
                if (detailView.supportLazyLoad()) {
                    if (detailView.asWidget() == activeWidget) {
                        detailView.loadData(masterRecord);
                    } else {
                        // Marked dirty so that selecting its tab later loads it through the
                        // selection handler.
                        detailView.markDirty();
                        detailView.clearData();
                    }
                } else {
                    detailView.loadData(masterRecord);
                }

                // Editability follows the master table for every view, lazy or not.
                detailView.setEditable(isMasterTableEditable);
            } else {
                detailView.clearData();
                {
                    // The checks run in this order, so a record that is both new and a group gets
                    // the new-record text. With blockByNewRecord false, a new record that is not a
                    // group never reaches this branch.
                    String maskText = null;
                    if(masterRecord == null) {
                        maskText = "Не выбрана мастер-запись";
                    } else if(masterRecord.isNewRecord()) {
                        maskText = "Для редактирования детализации необходимо сохранить мастер-запись";
                    } else if(masterRecord.isGroup()) {
                        maskText = "Для данной мастер-записи детализация недоступна";
                    }
                    maskWidgets(maskText);
                }
            }
        });

    }

    private void forceUnmaskWidgets() {
        for(DetailView dv : widgetMap.values()) {
            dv.forceRemoveMask();
        }
    }

    /**
     * Created once and shared by all views. It re-fires each child event from this panel, so
     * handlers registered through addDetailLoadedEventHandler receive it.
     */
    private DetailLoadedEvent.DetailLoadedEventHandler getDetailLoadedEventHandler() {
        if (detailLoadedEventHandler == null) {
            detailLoadedEventHandler = event -> BaseDetalization.this.fireEvent(event);
        }
        return detailLoadedEventHandler;
    }

    private void maskWidgets(String maskText) {
        for(DetailView dv :widgetMap.values()) {
            dv.applyMask(maskText);
        }
    }

    public void mask() {
        maskWidgets(null);
    }

    public void mask(String message) {
        maskWidgets(message);
    }

    public void unmask() {
        forceUnmaskWidgets();
    }

    /**
     * Reverse lookup by identity; returns null for widgets that are not views, or before init.
     */
    public T findDetalizationMetadata(Widget w) {
        for(Map.Entry<T, DetailView> e : widgetMap.entrySet()) {
        	if(e.getValue().asWidget() == w) {
        		return e.getKey();
        	}
        }
    	return null;
    }

    // throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
