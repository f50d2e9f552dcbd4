/*
 * Shows a reference book as a master grid, with an optional tree of object groups on the west side
 * and a details tab panel. The first load(null) asks the groups panel for its groups, and
 * onObjectGroupsLoaded then either adds that panel or, when there are no groups, loads metadata
 * directly. Selecting exactly one group calls load, then loadMetadata, which fetches the reference
 * book metadata and then the search params. onMetadataLoaded then goes through rebuildMasterView
 * to onPreferencesLoaded, which recreates the grid and the details. The fields initialized,
 * selectAfterLoadMasterId and ignoreGroupSelection carry state across these asynchronous steps. A
 * null siteItemId builds a dialog variant with its own status bar.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.MasterDetailsPanel;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableViewGridCardDelegate;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.HasObjType;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleRefBookStatusBarBinding;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleStatusBarBinding;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.events.DetailLoadedEvent;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksService;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.rpc.RefBooksServiceAsync;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookDetalization;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.impl.WorkspaceStatusBar;
import ru.ralvotec.common.gwt.client.gxt.widgets.VerticalLayoutContentPanel;
import ru.ralvotec.common.shared.util.Lists;

public class RefBooksView extends CompositeLayout implements SelectableView.IsSelectableView {

    public interface I18n extends Messages {
        static final I18n MESSAGES = GWT.create(I18n.class);

        @DefaultMessage("Загрузка данных...")
        String loading();

        @DefaultMessage("Детализация")
        String detalizationPanelHeader();

        @DefaultMessage("Поиск")
        String searchPanelHeader();

    }

    /**
     * A single static async stub that every instance shares.
     */
    private final static RefBooksServiceAsync refBooksRpc = RefBooksService.Async;

    protected final MasterDetailsPanel masterDetailsPanel;

    protected final VerticalLayoutContentPanel westLayoutContainer;

    protected final ObjectGroupsPanel groupsPanel;

    protected RefBookDetalization details;

    protected String sectionId;

    protected GroupsContext groupContext;

    protected BaseTableMetadata searchFakeMetadata;

    protected RefBookView<RefBookMetadata> refBookView;

    /**
     * Record id to select in the grid once the next metadata load finishes; it is cleared after
     * use.
     */
    protected String selectAfterLoadMasterId;

    protected RefBookMetadata tableMetadata;

    private final String module;

    private final boolean groupsVisible = true;

    /**
     * Holds the toolbar, when it has widgets, above the grid, and is cleared and refilled on every
     * rebuild.
     */
    private final VerticalLayoutContainer masterViewWarapper = new VerticalLayoutContainer();

    /**
     * Collects the handlers bound to the current grid and details, so that one removeHandler call
     * drops all handlers of the previous build before new ones are added.
     */
    private final GroupingHandlerRegistration masterViewGroupingHandlerRegistration = new GroupingHandlerRegistration();

    private final
    ToolBar toolBar;

    private SearchView searchView;

    private String masterObjType;

    private String selected;

    /**
     * Set only in selector dialogs; while it is non-null, each grid selection expands the details
     * panel.
     */
    private String detailSelectedType;

    /**
     * False until the first groups load completes; it decides whether load asks for groups or for
     * metadata.
     */
    private boolean initialized = false;

    private Record masterRecord;

    /**
     * True from metadata arrival until the rebuilt view is ready; the before-selection handler
     * cancels group tree selections meanwhile.
     */
    private boolean ignoreGroupSelection;

    private SelectableViewGridCardDelegate selectableViewDelegate;

    private DetailLoadedEvent.DetailLoadedEventHandler detailLoadedHandler;

    private SimpleStatusBarBinding statusBarBinding;

    private boolean hasSearch;

    private ParamsMetadata searchParamsMetadata;

    private WorkspaceStatusBar statusBar;

    private SimpleRefBookStatusBarBinding refBookStatusBarBinding;


    public RefBooksView(String module, String sectionId) {
        this(null, module, null, sectionId);
    }

    public RefBooksView(String module, String objType, String sectionId) {
        this(null, module, objType, sectionId);
    }

    /**
     * A null siteItemId means dialog mode: there is no workspace status bar binding, and a private
     * WorkspaceStatusBar is placed under the panel instead.
     */
    public RefBooksView(String siteItemId, String module, String objType, String sectionId) {
        this.module = module;
        this.sectionId = sectionId;

        this.statusBarBinding = isDialogView(siteItemId) ?
                null :
                new SimpleStatusBarBinding(
                        ServicesRegistry.get(StatusBarService.class)
                            .getSiteItemGroup(siteItemId));

        this.masterDetailsPanel = new MasterDetailsPanel();

        // Панель с секцией и группами
        westLayoutContainer = new VerticalLayoutContentPanel();
        westLayoutContainer.setBorders(false);
        westLayoutContainer.setBodyBorder(false);
        masterDetailsPanel.setPanelView(westLayoutContainer);

        // Must be created before createObjectGroupsPanel, because the default factory passes
        // groupContext into the panel.
        groupContext = new GroupsContext(sectionId, objType);
        /*
         * управление справочником
         */
        groupsPanel = createObjectGroupsPanel(module);

        groupsPanel.addDataLoadedEventHandler(event -> onObjectGroupsLoaded());
        groupsPanel.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>() {
            @Override
            public void onSelectionChanged(SelectionChangedEvent<TreeItem> event) {
                List<TreeItem> selection = event.getSelection();
                // Only a single selected group triggers a load; empty and multiple selections are
                // ignored.
                if (selection != null && selection.size() == 1) {
                    TreeItem treeItem = selection.get(0);
                    load(treeItem.getId());
                }
            }
        });
        // Cancels group selections while a rebuild is in progress.
        groupsPanel.getGroupsTreeGrid().getSelectionModel().addBeforeSelectionHandler(e -> {
            if(ignoreGroupSelection) {
                e.cancel();
            }
        });
        groupsPanel.setHeadingText("Группы объектов");

        this.toolBar = new ToolBar();
        toolBar.setBorders(false);
        // Subclass hook; the toolbar is shown only if the hook added widgets.
        fillToolBar(toolBar);

        if(isDialogView(siteItemId)) {
            this.statusBar = new WorkspaceStatusBar();
            VerticalLayoutContainer mainContainer = new VerticalLayoutContainer();
            // A fraction of 1.0 lets the master panel fill the remaining height, while 28 gives
            // the status bar a fixed pixel height.
            mainContainer.add(masterDetailsPanel, new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0));
            mainContainer.add(statusBar, new VerticalLayoutContainer.VerticalLayoutData(1.0, 28));

            refBookStatusBarBinding = new SimpleRefBookStatusBarBinding(statusBar);

            initWidget(mainContainer);
        } else {
            initWidget(masterDetailsPanel);
        }
    }

    private boolean isDialogView(final String siteItemId) {
        return siteItemId == null;
    }

    /**
     * Creates the SearchView only once. When a search value changes, GetDialogParams asks the
     * server for the NodeID of the found object. On success the objRef is kept for selection after
     * the reload, and the groups panel loads and selects that node. On failure nothing happens.
     */
    private void checkSearchView() {
        if (searchView == null) {
            searchView = new SearchView(module);
            searchView.addValueChangeHandler(e -> {
                final String objRef = e.getValue().getObjRef();
                RpcRequest request = new RpcRequest(module, "GetDialogParams")
                        .addParameter("ObjType", refBookView.getRuntimeContext().getObjType())
                        .addParameter("ObjRef", objRef);

                StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("NodeID", request, new BaseAsyncCallback<String>() {
                    @Override
                    protected void onAny(String result, Throwable caught) {
                        if(caught == null) {
                            selectAfterLoadMasterId = objRef;
                            groupsPanel.loadAndSelect(result);
                        }
                    }
                });
            });
        }
    }

    @Override
    public SelectableView createSelectableView(final StimateIntermediateResponseParameter dialogMetadata) {
        if(dialogMetadata.asMap().containsKey("ParentID")) {
            selectAfterLoadMasterId = dialogMetadata.asString("ParentID");
        } else {
            selectAfterLoadMasterId = dialogMetadata.asString("ObjRef");
        }

        selectableViewDelegate = new SelectableViewGridCardDelegate(dialogMetadata.asString("Selector") != null) {
            @Override
            public Widget asWidget() {
                return RefBooksView.this.asWidget();
            }
        };

        if(dialogMetadata.asString("Selector") != null) {
            detailSelectedType = dialogMetadata.asString("DetailObjType") ;
            detailLoadedHandler = new DetailLoadedEvent.DetailLoadedEventHandler() {
                @Override
                public void onDetailLoaded(DetailLoadedEvent e) {
                    if(selectableViewDelegate.getDelegate() == null) {
                        if (Objects.equals(dialogMetadata.asString("DetailObjType"), ((HasObjType) e.getDetalization()).getObjType())) {
                            SelectableView sv = e.getDetalization().createSelectableView(dialogMetadata);
                            selectableViewDelegate.setDelegate(sv);
                            ComponentHelper.removeHandler(details, DetailLoadedEvent.TYPE, (DetailLoadedEvent.DetailLoadedEventHandler<?>) this);
                        }
                    }
                }
            };
        }

        if(dialogMetadata.asString("NodeID") != null) {
            select(dialogMetadata.asString("NodeID"));
        } else {
            load(null);
        }

        return selectableViewDelegate;
    }

    @Override
    public void focus() {
        if (refBookView != null) {
            refBookView.getGridRecordSetView().focus();
        }
    }

    public String getSectionId() {
        return sectionId;
    }

    /**
     * Reselects a remembered id if there is one; otherwise it triggers the first load only while
     * uninitialized. In both cases it re-enables the status bar binding.
     */
    public void onActivate() {
        if (selected != null) {
            select(selected);
        } else if (!initialized) {
            load(null);
        }

        if(this.statusBarBinding != null) {
            statusBarBinding.setEnabled(true);
        }
    }

    public void onDeactivate() {
        if (statusBarBinding != null) {
            statusBarBinding.setEnabled(false);
        }
    }

    public void setMasterObjType(String masterObjType) {
        this.masterObjType = masterObjType;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    protected RefBookView<RefBookMetadata> createRefBookView(RefBookView.RefBookSettings<RefBookMetadata> settings) {
        return new RefBookView<>(settings);
    }

    protected void fillToolBar(final ToolBar toolBar) {}

    /**
     * Order of the tabs: details first, then notes, then the search pseudo-tab when search params
     * exist. An empty list means no details panel is built.
     */
    protected List<BaseTableMetadata<?>> getBaseDetailMetadata(RefBookMetadata metadata) {
        List<BaseTableMetadata<?>> list = new ArrayList<>();

        if (metadata.getDetails() != null) {
            for (BaseTableMetadata<?> dm : metadata.getDetails()) {
                list.add(dm);
            }
        }

        if (metadata.getNotes() != null) {
            for (BaseTableMetadata<?> dm : metadata.getNotes()) {
                list.add(dm);
            }
        }

        if (hasSearch) {
            list.add(getSearchFakeMetadata());
        }
        return list;
    }

    protected ObjectGroupsPanel createObjectGroupsPanel(final String module) {
        return new ObjectGroupsPanel(module, groupContext, false);
    }

    /**
     * Returning null makes the rebuild skip asynchronous preference loading.
     */
    protected RefBooksViewPreferences createPreferences() {
        return null;
    }

    /**
     * With groups, the panel fills the west container; without them, the west panel is removed
     * entirely.
     */
    protected void rebuildGroupsPanel() {
        if (groupsPanel.hasObjectGroups()) {
            westLayoutContainer.addContentPanel(groupsPanel, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
        } else {
            masterDetailsPanel.setPanelView(null);
        }
    }

    /**
     * Created once and reused across rebuilds; the deferred setActiveTab call passes this same
     * field.
     */
    private BaseTableMetadata<?> getSearchFakeMetadata() {
        if (this.searchFakeMetadata == null) {
            searchFakeMetadata = new SimpleTableMetadata("Поиск", "search");
        }
        return searchFakeMetadata;
    }

    /**
     * Masks the view; the mask is removed by onObjectGroupsLoaded or by the view-ready callback.
     * Before initialization, groupId is ignored and the groups are loaded instead.
     */
    private void load(String groupId) {
        Mask.mask(RefBooksView.this, I18n.MESSAGES.loading());
        if (!initialized) {
            groupsPanel.loadObjectGroups(null, null);
        } else {
            loadMetadata(groupId, null);
        }
    }

    /**
     * Two chained calls: first the metadata, then the search params. The search params are
     * requested for groupContext's active id, not for the groupId argument. A failed search params
     * call is replaced by an empty ParamsMetadata, so the view still builds, just without search.
     */
    private void loadMetadata(String groupId, final String objref) {
        refBooksRpc.getRefBookMetadata(sectionId, module, masterObjType, groupId,
                new ClientAsyncCallback<RefBookMetadata>() {
            @Override
            protected void success(final RefBookMetadata refBookMetadata) {
                RpcRequest rpcRequest = new RpcRequest(module, "GetSearchParams")
                        .addParameter("GroupID", groupContext.getActiveId());
                StimateCommonRpc.Async.getParamsMetadata(rpcRequest, new ClientAsyncCallback<ParamsMetadata>() {
                    @Override
                    protected void onAny(ParamsMetadata searchParamsMetadata, Throwable caught) {
                        onMetadataLoaded(refBookMetadata, objref, caught == null ? searchParamsMetadata : new ParamsMetadata());
                    }
                });
            };
        });
    }


    /**
     * hasSearch is true only for a non-empty items list. The search view is created before the
     * rebuild because onPreferencesLoaded calls searchView.setParams. The callback unmasks the
     * view, marks it initialized, selects the pending record, clears it and allows group selection
     * again.
     */
    private void onMetadataLoaded(final RefBookMetadata result, final String objref, ParamsMetadata searchParamsMetadata) {
        ignoreGroupSelection = true;
        tableMetadata = result;
        this.searchParamsMetadata = searchParamsMetadata;
        hasSearch = !Lists.isNullOrEmpty(searchParamsMetadata.getItems());
        if (hasSearch) {
            checkSearchView();
        }

        rebuildMasterView(() -> {
            Mask.unmask(RefBooksView.this);
            this.initialized = true;
            refBookView.getRecordSetControl().selectById(selectAfterLoadMasterId);
            selectAfterLoadMasterId = null;
            ignoreGroupSelection = false;
        });
    }

    /**
     * On the first call, builds the west panel. When there are no groups, the context's objType
     * becomes the master type, rebuildMasterView(null) clears the centre if no metadata has been
     * loaded yet, and metadata is then loaded with no group.
     */
    private void onObjectGroupsLoaded() {
        Mask.unmask(RefBooksView.this);
        if (!initialized) {
            initialized = true;
            rebuildGroupsPanel();
        }
        if (!groupsPanel.hasObjectGroups()) {
            this.masterObjType = groupContext.getObjType();
            rebuildMasterView(null);
            loadMetadata(null, null);
        }
    }

    /**
     * With metadata, preferences are loaded first when available and the view is built afterwards.
     * Without metadata, the master area is emptied, an empty selection is fired and the status bar
     * binding is disabled. viewReadyCallback runs only on the branch with metadata.
     */
    private void rebuildMasterView(final Runnable viewReadyCallback) {
        if (this.tableMetadata != null) {
            RefBooksViewPreferences preferences = this.createPreferences();
            if(preferences != null) {
                preferences.load().successEmpty(()->onPreferencesLoaded(preferences, viewReadyCallback));
            } else {
                onPreferencesLoaded(null, viewReadyCallback);
            }
        } else {
            masterViewWarapper.clear();

            fireEvent(new SelectionChangedEvent<>(Collections.<Object> emptyList()));
            masterDetailsPanel.setCenterWidget(new SimpleContainer());
            if(this.statusBarBinding != null) {
                statusBarBinding.setEnabled(false);
            }

            masterDetailsPanel.forceLayout();
        }
    }

    private void onPreferencesLoaded(RefBooksViewPreferences preferences, final Runnable viewReadyCallback) {
        // These three values are read from the old grid and details before they are replaced, so
        // the rebuilt view keeps the edit mode and can reopen the search tab. The defaults are
        // editable, not expanded and search not active.
        final boolean editable = refBookView != null ? refBookView.getRecordSetContext().isEditable() : true;
        final boolean expanded =  details != null ? details.asContentPanel().isExpanded() : false;
        final boolean searchActive =  details != null ? details.getActiveTabWidget() == searchView : false;

        // In dialog mode the settings get the dialog's own status bar binding.
        final RefBookView.RefBookSettings<RefBookMetadata> settings = new RefBookView.RefBookSettings<>(module, tableMetadata, groupContext, this.statusBarBinding == null ? refBookStatusBarBinding : this.statusBarBinding, preferences);
        // Область реестра
        refBookView = createRefBookView(settings);
        refBookView.asWidget().ensureDebugId("refbookMasterGrid");

        if (hasSearch) {
            searchView.setParams(refBookView.getRuntimeContext().getObjType(), searchParamsMetadata);
        }

        // Drops the handlers of the previous grid and details before new ones are registered.
        masterViewGroupingHandlerRegistration.removeHandler();

        // Детализация объекта
        details = null;
        List<BaseTableMetadata<?>> detailsMetadatas = getBaseDetailMetadata(tableMetadata);
        if (!Lists.isNullOrEmpty(detailsMetadatas)) {
            // Details are bound to the new grid's runtime context and record set control.
            details = new RefBookDetalization(detailsMetadatas.toArray(new BaseTableMetadata[]{}), refBookView.getRuntimeContext(),
                    refBookView.getRecordSetControl(), module);
            details.setSearchView(searchView);
            if (detailLoadedHandler != null) {
                masterViewGroupingHandlerRegistration.add(details.addDetailLoadedEventHandler(detailLoadedHandler));
            }

            // Choosing any tab expands a collapsed details panel.
            details.addTabBarSelectionHandler(e -> {
                if (!details.asContentPanel().isExpanded()) {
                    details.asContentPanel().expand();
                }
            });

            // Фоновое обновление данных детализации
            masterViewGroupingHandlerRegistration.add(refBookView.getRecordSetControl().addSelectionChangedHandler(event -> {
                // On each grid selection, stores the master record, expands the panel in selector
                // mode and schedules a reload of the details with the current editable flag.
                masterRecord = refBookView.getRecordSetControl().getSelectedItem();
                if (details != null) {
                    if (detailSelectedType != null) {
                        details.asContentPanel().expand();
                    }
                    details.delayedReloadData(masterRecord, refBookView.getRecordSetContext().isEditable());
                }
            }));
        }

        refBookView.getRecordSetControl().setEditable(editable);

        masterViewWarapper.clear();

        // A height of -1 lets the toolbar keep its own height, while the grid takes all the rest.
        if (toolBar.getWidgetCount() != 0) {
            masterViewWarapper.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        }
        masterViewWarapper.add(refBookView.getGridRecordSetView(), new VerticalLayoutContainer.VerticalLayoutData(1, 1));

        // When details is null, only the master view is shown.
        masterDetailsPanel.setMasterDetailsView(masterViewWarapper, details != null ? details.asContentPanel() : null, false);

        if (selectableViewDelegate != null) {
            selectableViewDelegate.setMainHasSupportSelection(refBookView.getRecordSetControl());
        }
        // Deferred so that the search tab is restored after the new details have been laid out.
        // This happens only if details were expanded with the search tab active before the
        // rebuild.
        Scheduler.get().scheduleDeferred(() -> {
            if(expanded && hasSearch && searchActive) {
                details.setActiveTab(searchFakeMetadata);
            }
        });
        masterDetailsPanel.forceLayout();

        // Runs last, after layout, so that selectById works on the new grid.
        if(viewReadyCallback != null) {
            viewReadyCallback.run();
        }
    }

    /**
     * A null id is ignored. Otherwise the groups are reloaded with the id to select, and
     * onObjectGroupsLoaded removes the mask.
     */
    private void select(String id) {
        if (id != null) {
            Mask.mask(RefBooksView.this, I18n.MESSAGES.loading());
            groupsPanel.loadObjectGroups(null, id);
        }
    }

}
