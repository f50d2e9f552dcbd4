/*
 * Builds and drives a client-side documents screen. It fetches document metadata over RPC, then
 * assembles a toolbar, an optional filter or group panel on the left, and a master-detail area
 * whose master table switches between grid, card and print-form views. Control starts in the
 * constructor or loadData, which load view preferences and then metadata. The metadata callback
 * builds the widgets in a fixed order (left panel, record set control, toolbar, print forms,
 * template menu, multi-panel container) and only then marks the view Initialized. One
 * RecordSetControl and one ActionsList are shared by the grid, card, context menu and toolbar. A
 * server change notification queues a grid reload on a scheduler gated by
 * ReloadExecutionCondition.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.Node;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.ButtonCell;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.Window;
import com.sencha.gxt.widget.core.client.button.CellButtonBase;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.button.ToggleButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuBarItem;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;
import com.sencha.gxt.widget.core.client.toolbar.SeparatorToolItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.stats.UsageStats;
import ru.ralvotec.abi.common.gwt.client.stats.UsageStatsEvent;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.MenuItemAdapter;
import ru.ralvotec.abi.common.gwt.client.ui.actions.TextButtonAdapter;
import ru.ralvotec.abi.common.gwt.client.util.ImageUtils;
import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleMenuItem;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentContextMenuStatus;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentState;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplate;
import ru.ralvotec.abi.gateway.document.model.DocumentTemplates;
import ru.ralvotec.abi.gateway.document.model.DocumentsPrintGatewayRequest;
import ru.ralvotec.abi.gateway.document.model.FormMetadata;
import ru.ralvotec.abi.gateway.document.model.MenuItemStatus;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCallsStats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DownArrowKeydownInGridOnLastRowEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferences;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences.StimateDialogsPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.RecordSetGridResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.BorderLayoutDataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.CopyTextPopup;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DocumentColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateToolsBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableViewGridCardDelegate;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.HasObjType;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SequenceDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetInjectDataSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordCellDecorator;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.CardRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.CommitChangesActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleStatusBarBinding;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions.DefaultActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions.SumByFieldActionSupport;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsServiceAsync;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.utils.StimateDocumentUrlBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder.DocumentViewSettings;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder.ViewMode;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter.AbstractDocumentFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter.DocumentExtendedFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter.DocumentSimpleFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.DocumentTemplateDialog;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.BaseTableMetadataHierarchyItem;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.widgets.multipanelcontainer.StimateMultiPanelContainer;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBooksView;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.StimateReportsTabPanel;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateClientSecurity;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.toolbar.AbiSeparatorToolItemAppearance;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.impl.MenuToolBarSite;
import ru.ralvotec.common.gwt.client.execution.ConditionalExecutionScheduler;
import ru.ralvotec.common.gwt.client.execution.InactivityPredicate;
import ru.ralvotec.common.gwt.client.gxt.widgets.VerticalLayoutContentPanel;
import ru.ralvotec.common.gwt.client.js.Browser;
import ru.ralvotec.common.gwt.client.rpc.RpcStats;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.rest.gwt.client.RestStats;
import ru.ralvotec.workspace.notifications.model.NotificationType;

/**
 * Composite widget that exposes the master object type and can act as a selection source for
 * dialogs. It resolves inject-data support for any table of its master-detail hierarchy by object
 * type.
 */
public class DocumentsView extends CompositeLayout
        implements HasObjType, SelectableView.IsSelectableView, RecordSetInjectDataSupport.HasRecordSetInjectDataSupport {

    /**
     * Lifecycle of the metadata load. Clear means nothing is loaded yet, or the last load failed.
     * InProgress is set while getDocumentsMetadata runs. Initialized is set only after the whole
     * UI was built. Code that touches recordSetControl, such as loadData, changeView and
     * updateByToken, takes its direct path only in Initialized and otherwise stores the request
     * for later.
     */
    public enum LoadingStatus {
        Clear,
        InProgress,
        Initialized
    }

    /**
     * Action ids are the keys passed to ActionsList.get. Each must match the id registered in
     * createActions, or get returns nothing for it.
     */
    public static final String ACTION_CREATE_IN_CARD = "createInCard";
    public static final String ACTION_SHOW_CARD_IN_WINDOW = "cardInWindow";
    public static final String ACTION_GET_LINK = "linkCardInWindow";
    public static final String ACTION_DOCUMENT_STATE = "documentState";
    public static final String ACTION_SHOW_TEMPLATES_DIALOG = "showTemplatesDialog";
    public static final String ACTION_COPY_CELL = "copyCell";

    public static final String ACTION_SELECT_FIRST = "selectFirst";
    public static final String ACTION_SELECT_LAST = "selectLast";
    public static final String ACTION_SELECT_NEXT = "selectNext";
    public static final String ACTION_SELECT_PREV = "selectPrev";
    public static final String ACTION_SHOW_DOCUMENT_SCHEME = "showDocumentTree";
    public static final String ACTION_CHANGE_VIEW = "changeView";

    /**
     * Data key under which a button's caption text is stored next to its tooltip, used for the
     * view-mode toggle and the print-form button.
     */
    private static final String GXT_MENUTEXT_KEY = "gxt-menutext";
    private static final String CHANGE_VIEW_BUTTON_TEXT = "Режим карточки Ctrl+Q";
    private static final String PRINTFORM_BUTTON_TEXT = "Печатные формы";
    /**
     * Icon index used by updateCardStatusButton when the selected record's status matches none of
     * the metadata states.
     */
    private static final int DEFAULT_STATUS_ICON_IDX = 0;
    /**
     * Data key on print-form menu items holding their FormMetadata; read back by the print-form
     * menu selection handler.
     */
    private static final String PRINT_FORM_DATA_KEY = "PRINT_FORM_DATA";
    /**
     * Data key on state menu items holding the target status id; read by
     * ChangeStatusMenuItemSelectionHandler.changeStatus.
     */
    private static final String DOCUMENT_STATE_DATA_KEY = "DOCUMENT_STATE_DATA";
    /**
     * Image value given to the generated refresh button's tool metadata; StimateToolsBuilder turns
     * it into the icon.
     */
    private static final String REFRESH_BUTTON_IMAGE_INDEX = "72";
    /**
     * Item id of the toolbar separator, so setCommonTollBarButtonsVisible can find it with
     * getItemByItemId and hide it while the card is shown in a window.
     */
    private static final String TOOL_BAR_SEPARATOR_ID = "toolBarSeparator";
    /**
     * A server tool button with exactly this caption replaces the built-in create behaviour.
     * prepareDocument records the id of the first such button.
     */
    private static final String BUTTON_CREATE_OVERRIDE_CAPTION = "Создать";

    /**
     * Shared asynchronous documents service used for metadata, menus, states, print forms, signing
     * and export.
     */
    private static final DocumentsServiceAsync documentsRpc = DocumentsService.Async;
    private final String objType;
    private final String sectionId;
    /**
     * Null until loadMetadata succeeds. Most private builders dereference it, so they may run only
     * from that success path or later.
     */
    private DocumentMetadata documentMetadata;
    private FormMetadata selectedFormMetadata;
    /**
     * Context shared by the record set control, both views, the menu and the actions. Its actions
     * updater is updateActions.
     */
    private RecordSetContext<DocumentMetadata> recordSetContext;
    private RecordSetControl recordSetControl;
    private CardRecordSetView2 cardRecordSetView2;
    private GridRecordSetView2 gridRecordSetView2;
    private SelectableViewGridCardDelegate selectableViewDelegate;

    /**
     * Root widget of the view. After metadata loads it holds the toolbar (40 px high) above the
     * border layout container. While the card is shown in a window, both are moved out of it.
     */
    private final VerticalLayoutContainer wrapContainer = new VerticalLayoutContainer();
    /**
     * Border layout whose west region holds the filter/group panel and whose center holds either
     * the multi-panel container or the print-form view.
     */
    private final AbiBorderLayoutContainer container = new AbiBorderLayoutContainer(true);
    private StimateMultiPanelContainer multyPanelContainer;
    /**
     * Card container holding the card view container, the grid view and, when the document has
     * forms, the print-form view.
     */
    private CardLayoutContainer cardLayout;
    private AbstractDocumentFilterPanel<? extends StimateFieldProperty> filtersPanel;
    private TextButton refreshButton;
    private StimateReportsTabPanel printFormTabPanel;
    private ToolBar toolBar;
    private ToggleButton changeViewModeButton;
    private Menu changeStateMenu;
    private TextButton printFormButton;
    private DocumentPrintFormView printFormView;
    private MenuItem changeStatusMenuItem;
    private MenuItem sumByFieldMenuItem;
    /**
     * Modal window for card-in-window mode, created lazily by showInWindow and reused afterwards.
     */
    private Window windowView;
    /**
     * Requested window mode. It is only consulted on the first metadata load; after that,
     * changeView receives the flag per call.
     */
    private boolean inWindow;
    /**
     * Mode to return to when the print-form view is closed. changeView stores it only when
     * entering PrintForm from another mode.
     */
    private ViewMode beforePrintFormViewMode = ViewMode.Grid;
    /**
     * Non-null exactly while the card is displayed in the window. It holds the mode that was
     * active before, which the window's hide handler restores.
     */
    private ViewMode beforeWindowShowed = null;
    private ViewMode viewMode = ViewMode.Grid;
    /**
     * Record ids to select on the next load. loadData consumes and clears them once the view is
     * Initialized; updateByToken and the refresh button fill them.
     */
    private String[] selectIds;

    /**
     * Starts from the settings. makeLeftPanel turns it off when the metadata has no search fields,
     * and the refresh button is shown instead of filters.
     */
    private boolean filtersVisible = true;

    private LoadingStatus initStatus = LoadingStatus.Clear;
    private final DocumentContext documentContext;
    private final DocumentViewSettings settings;
    /**
     * Id of the server tool button captioned as the create override, or null. When set, create
     * actions and a down-arrow on the last grid row run that tool button instead.
     */
    private String createActionOverrideButtonId;
    private final SimpleStatusBarBinding statusBarBinding;
    private DocumentsRpcRequestBuilder rpcRequestBuilder;
    private ObjectGroupsPanel groupsPanel;
    /**
     * Panel placed in the west region, or null when there are neither filters nor groups. Its
     * layout data is reused to put it back after window mode.
     */
    private Widget leftWidget = null;
    private final boolean natural;
    private TextButton createDocumentButton;
    /**
     * Single lazily created handler shared by all template menu items, so it can be removed by
     * identity when the templates disappear.
     */
    private SelectionHandler<Item> createByTemplateMenuItemSelectionHandler;
    /**
     * Hierarchy item for the master table, assigned when the multi-panel container asks for the
     * master view. It is the root used to find detail tables.
     */
    private BaseTableMetadataHierarchyItem rootHierarchyExt;
    private HorizontalLayoutContainer cardViewContainer;
    private TextButton cardStatusButton;
    private LoadableAbiMenu changeStateLoadableMenu;
    /**
     * One handler instance serves both the context menu's state submenu and the card status
     * button's menu.
     */
    private ChangeStatusMenuItemSelectionHandler changeStatusMenuItemSelectionHandler = new ChangeStatusMenuItemSelectionHandler();
    /**
     * True while the card window is open; updateToolBar hides the common toolbar buttons in that
     * state.
     */
    private boolean isCardInWindowShowed = false;
    private final DocumentsViewPreferences preferences;
    /**
     * Runs the queued reload task when its condition allows. ReloadExecutionCondition is added as
     * a condition in the constructor, and onDeactivated unschedules everything pending.
     */
    private ConditionalExecutionScheduler conditionalExecutionScheduler = new ConditionalExecutionScheduler(1000);
    /**
     * Created once and reused, so every notification re-adds the same task under the key "reload".
     */
    private Consumer<AsyncCallback<?>> reloadAfterDataChangedOnServerTask;
    private ReloadExecutionCondition reloadExecutionCondition;
    private CommitChangesActionsSupport commitChangesActionsSupport;

    /**
     * Read once at construction. createRecordSetControl uses it to choose between auto-save and
     * auto-commit when the metadata does not force updates.
     */
    private boolean autoCommitEnabled = StimateClientInfo.isAutoCommitEnabled();

    /**
     * Copies the settings into fields, installs the root widget and masks it until the first
     * reload event. With self-load enabled it starts loading immediately.
     */
    public DocumentsView(DocumentViewSettings settings) {
        this.settings = settings;
        this.objType = settings.getObjType();
        this.sectionId = settings.getSectionId();
        this.documentContext = DocumentContext.forMaster(settings.getObjType(), settings.getSectionId());
        this.preferences = new DocumentsViewPreferences(settings, documentContext);
        // Status bar binding exists only when the settings name a site item. Every later use
        // checks it for null.
        this.statusBarBinding = settings.getSiteItemId() != null
                ? new SimpleStatusBarBinding(ServicesRegistry.get(StatusBarService.class).getSiteItemGroup(settings.getSiteItemId())) : null;
        this.viewMode = settings.getViewMode();
        this.inWindow = settings.isModal();
        this.viewMode = settings.getViewMode();
        this.filtersVisible = settings.isShowFilter();
        this.selectIds = settings.getSelectIds();
        this.natural = settings.isNatural();

        if (settings.isSelectableView()) {
            // The flag tells the delegate whether a detail object type was requested. asWidget is
            // overridden so the delegate hands out this whole view.
            this.selectableViewDelegate = new SelectableViewGridCardDelegate(settings.getDetailObjType() != null) {
                @Override
                public Widget asWidget() {
                    return DocumentsView.this.asWidget();
                }
            };
        }

        initWidget(wrapContainer);
        mask(RefBooksView.I18n.MESSAGES.loading());
        // onActivated calls loadData(null), which clears the parent id. The settings' parent id is
        // applied afterwards, so when present it is what the later data load uses.
        if (settings.isSelfLoad()) {
            onActivated();
        }
        conditionalExecutionScheduler.addCondition(reloadExecutionCondition = new ReloadExecutionCondition());
        if (settings.getParentId() != null) {
            documentContext.setParentId(settings.getParentId());
        }
    }

    /**
     * Starts the preferences-then-metadata load and returns the delegate at once. The delegate
     * receives its selection source only later, in createRecordSetControl. It is null unless the
     * settings asked for a selectable view.
     */
    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        preferences
                .load()
                .successEmpty(this::loadMetadata);
        return selectableViewDelegate;
    }

    /**
     * Searches the hierarchy below the master item for the given object type and returns that
     * table's record set control, or null when no item matches.
     */
    @Override
    public RecordSetInjectDataSupport findRecordSetInjectDataSupport(String objType) {
        BaseTableMetadataHierarchyItem found = BaseTableMetadataHierarchyItem.findByObjType(rootHierarchyExt, objType);
        return found != null ? found.getRecordSetControl() : null;
    }

    @Override
    public String getObjType() {
        return objType;
    }

    /**
     * Null when the control is not built yet or nothing is selected.
     */
    public String getSelectedMasterRecordId() {
        return recordSetControl != null && recordSetControl.getSelectedItem() != null ? recordSetControl.getSelectedItem().getRecordId() : null;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public boolean hasChanges() {
        return false;
    }

    /**
     * The native preview handler that tracks user activity is registered only while the view is
     * attached, and removed on unload.
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        reloadExecutionCondition.register();
    }

    @Override
    protected void onUnload() {
        reloadExecutionCondition.unregister();
        super.onUnload();
    }

    /**
     * Sets the parent group for the next query. Once Initialized, it either reloads everything or,
     * when ids are pending, refreshes with them and clears them so they are used once. Before
     * that, it loads preferences and then metadata, and the metadata path performs the first data
     * load.
     */
    public void loadData(String groupId) {
        documentContext.setParentId(groupId);
        if (initStatus == LoadingStatus.Initialized) {
            if (selectIds == null) {
                recordSetControl.reload();
            } else {
                recordSetControl.refresh(selectIds);
                selectIds = null;
            }
        } else {
            preferences
                    .load()
                    .successEmpty(this::loadMetadata);
        }
    }

    public void onActivated() {
        UsageStats.get().fireEvent(UsageStatsEvent.create("stimate.documents", "view", "activated"));
        // Only an activation before the metadata has loaded (first, or after a failed load)
        // triggers loading; later activations just re-enable the status bar and refocus the view.
        if (initStatus == LoadingStatus.Clear) loadData(null);
        if (statusBarBinding != null) statusBarBinding.setEnabled(true);
        // Focus is deferred so it runs after the current event has finished and the view is
        // displayed.
        if (recordSetControl != null && recordSetControl.getView() != null)
            Scheduler.get().scheduleDeferred(recordSetControl.getView()::focus);
    }

    /**
     * Besides disabling the status bar, it drops every scheduled task, including a pending reload
     * queued by notifyDataChangedOnServer.
     */
    public void onDeactivated() {
        UsageStats.get().fireEvent(UsageStatsEvent.create("stimate.documents", "view", "deactivated"));
        if (statusBarBinding != null) statusBarBinding.setEnabled(false);
        conditionalExecutionScheduler.unscheduleAllTasks();
    }

    /**
     * Requires an Initialized view, since recordSetControl is dereferenced directly.
     */
    public void trySelect(String docId) {
        recordSetControl.trySelect(docId);
    }

    /**
     * Applies a navigation token. The view mode is switched first. Once Initialized, the id is
     * selected only if it differs from the current selection. Before that, a non-empty id replaces
     * the pending ids, while a null or empty id keeps those already pending.
     */
    public void updateByToken(String selectId, ViewMode viewMode, boolean modal) {
        changeView(viewMode, modal);
        if (initStatus == LoadingStatus.Initialized) {
            if (selectId != null && !Objects.equals(getSelectedMasterRecordId(), selectId)) recordSetControl.selectById(selectId);
        } else {
            this.selectIds = Strings.isNullOrEmpty(selectId) ? this.selectIds : new String[]{selectId};
        }
    }

    public void updateDocument(final String documentId) {
        updateDocument(documentId, false);
    }

    /**
     * Refreshes just the one record by id through the record set control.
     */
    public void updateDocument(final String documentId, boolean silently) {
        recordSetControl.refresh(new String[]{documentId});
    }

    /**
     * Asks the server to refresh and re-initialises the loader with the new record count. It then
     * queues the grid reload rather than running it, so the reload happens only when the
     * scheduler's condition allows.
     */
    public void notifyDataChangedOnServer() {
        RpcRequest rpcRequest = new RpcRequest("documents", "HandleDocument")
                .addParameter("DocCfgId", documentContext.getDocCfgId())
                .addParameter("SectionID", documentContext.getSectionId())
                .setCommand(new RpcCommand("Refresh"));

        TableRpc.Async.sendCommandReturnRecordSetWrapper(rpcRequest, new BaseAsyncCallback<RecordSetWrapper>() {
            @Override
            protected void success(RecordSetWrapper result) {
                recordSetControl.getStimateLoader().init(result.getRecordCount());
            }
        });

        if (this.reloadAfterDataChangedOnServerTask == null) {
            this.reloadAfterDataChangedOnServerTask = this::reloadAfterDataChangedOnServer;
        }
        this.conditionalExecutionScheduler.addTask("reload", this.reloadAfterDataChangedOnServerTask);
    }

    /**
     * Hook called when the master selection changes; empty here.
     */
    protected void onMasterRecordSelected(Record record) {
    }

    /**
     * Runs on selection changes of the given table. For the master in print-form mode, it reloads
     * the print panel for the new record. It always updates the panel label, using "<нет данных>"
     * when nothing is selected. It then hands the selected record to the details' delayed load
     * task, so detail tables follow the master.
     */
    protected void onRecordSelected(BaseTableMetadataHierarchyItem hierarchyExt) {
        RecordSetControl recordSetControl = hierarchyExt.getRecordSetControl();
        Record selectedRecord = recordSetControl.getSelectedItem();

        if (hierarchyExt == rootHierarchyExt) {
            if (viewMode == ViewMode.PrintForm) {
                printFormTabPanel.load();
            }
            onMasterRecordSelected(selectedRecord);
        }

        multyPanelContainer.updateLabelText(hierarchyExt, selectedRecord != null ? selectedRecord.getTitle() : "<нет данных>");

        BaseTableMetadataHierarchyItem.DetailsDelayedLoadTask loadTask = hierarchyExt.getDetailsDelayedLoadTask();
        if (loadTask != null) {
            loadTask.setMasterRecord(selectedRecord);
        }
    }

    /**
     * Card container that passes focus to its active widget when that is a GXT Component.
     * Activating a card also focuses it, so switching views moves keyboard focus into the shown
     * view. Tab index 0 makes the container itself focusable.
     */
    private static CardLayoutContainer createCardLayoutContainer() {
        CardLayoutContainer container = new CardLayoutContainer() {
            @Override
            public void focus() {
                if (getActiveWidget() != null && getActiveWidget() instanceof Component) {
                    ((Component) getActiveWidget()).focus();
                } else {
                    super.focus();
                }
            }

            @Override
            public void setActiveWidget(Widget widget) {
                super.setActiveWidget(widget);
                focus();
            }
        };
        container.setTabIndex(0);
        container.setBorders(false);
        return container;
    }

    /**
     * Adds server-defined tool buttons into the toolbar built by createToolBar. Its last two
     * widgets are then the FillToolItem and the print-form button, so inserting at count - 2 keeps
     * the new buttons left of the filler. For example, with 20 widgets the first insert lands at
     * index 18.
     */
    private void addToolButtons(ToolBar toolBar, ActionsList actions) {
        // отдельно обработаем Doc$DSign
        if (Lists.indexOf("Doc$DSign", documentMetadata.getFields()) >= 0) {
            toolBar.insert(new SeparatorToolItem(), toolBar.getWidgetCount() - 2);
            TextButton signButton = new TextButton();
            // The sign button is bound to the action registered as "-18". Without a Doc$DSign
            // field, that action is disabled for good, so updateActions cannot enable it again.
            actions.get("-18").bind(new TextButtonAdapter(signButton));
            toolBar.insert(signButton, toolBar.getWidgetCount() - 2);
        } else {
            actions.get("-18").setPermanentDisabled();
        }

        if (!Lists.isNullOrEmpty(documentMetadata.getToolButtons())) {
            if (isCreateButtonOverriden()) {
                // Both create actions are redirected to the override tool button; its own toolbar
                // button is skipped by excludeItems below.
                ActionCommand command = context -> recordSetControl.handleToolButtonAction(createActionOverrideButtonId);
                actions.get("create").setCommand(command);
                actions.get(ACTION_CREATE_IN_CARD).setCommand(command);
            }

            // добавляем все кнопки, кроме кнопки Создать, т.к. она уже была добавлена
            int beforeIndex = toolBar.getWidgetCount() - 2;
            List<Component> buttons = new StimateToolsBuilder()
                    .metadatas(documentMetadata.getToolButtons())
                    .forceStartSeparator(true)
                    .permitSecurityChecker(id -> StimateClientSecurity.hasReadPermission("2808", id))
                    .selectHandler(btm -> recordSetControl.handleToolButtonAction(btm.getId()))
                    .actionsList(actions)
                    .excludeItems("Создать")
                    .buildAsButtons();
            for (Component tool : buttons) {
                // The index advances after each insert so the buttons keep the builder's order.
                toolBar.insert(tool, beforeIndex++);
            }
        }
    }

    /**
     * Switches between grid, card and print form. Before initialization it only records the
     * requested mode and window flag for loadMetadata. When the window is requested, it opens
     * first with the current mode, so the window remembers the mode to go back to. The record set
     * view is not swapped while leaving PrintForm. Actions are recomputed after every call.
     */
    private void changeView(ViewMode nextViewMode, boolean inWindow) {
        if (initStatus == LoadingStatus.Initialized) {
            if (inWindow) showInWindow(viewMode);
            if (viewMode != nextViewMode) {
                switch (nextViewMode) {
                    case Card:
                        if (viewMode != ViewMode.PrintForm) {
                            recordSetControl.setView(cardRecordSetView2);
                        }
                        setCenterWidget(multyPanelContainer);
                        cardLayout.setActiveWidget(cardViewContainer);
                        break;
                    case Grid:
                        if (viewMode != ViewMode.PrintForm) {
                            recordSetControl.setView(gridRecordSetView2);
                        }
                        setCenterWidget(multyPanelContainer);
                        cardLayout.setActiveWidget(gridRecordSetView2);
                        break;
                    case PrintForm:
                        if (viewMode != ViewMode.PrintForm) {
                            beforePrintFormViewMode = viewMode;
                        }
                        setCenterWidget(printFormView);
                        // In print-form mode, keyboard shortcuts get no target widgets.
                        recordSetContext.getActions().setKeyboardEventsTargets(new Widget[]{});

                        break;
                    default:
                        break;
                }

                viewMode = nextViewMode;
            }
            recordSetContext.updateActions();
        } else {
            viewMode = nextViewMode;
            this.inWindow = inWindow;
        }
    }

    /**
     * Registers every action used by the toolbar, context menu, card and hotkeys, then permanently
     * disables those the user's permissions forbid. Permanent disabling makes later setEnabled
     * calls in updateActions ineffective for them.
     */
    private ActionsList createActions() {
        ActionsBuilder actionsBuilder = ActionsBuilder.create().action(ACTION_SHOW_CARD_IN_WINDOW, (Runnable) () -> {
            // Toggles window mode: it opens the card in the window, or hides the window if it is
            // already shown. The window's hide handler then restores the layout.
            if (beforeWindowShowed == null) {
                changeView(ViewMode.Card, true);
            } else {
                windowView.hide();
            }
        }).hint("Карточка в новом окне").icon(DefaultResources.INSTANCE.iconNewWindow()).hotkey("Ctrl+Alt+Q")
                // обработчики карточки
                .action("save", (Runnable) () -> {
                    // Save, delete and reject-changes do nothing while the print-form view is
                    // shown.
                    if (viewMode != ViewMode.PrintForm) recordSetControl.saveRecord();
                }).hint("Сохранить").icon(DefaultResources.INSTANCE.iconSave()).hotkey("Ctrl+S")
                .action("delete", (Runnable) () -> {
                    if (viewMode != ViewMode.PrintForm) recordSetControl.deleteRecords();
                }).hint("Удалить").icon(DefaultResources.INSTANCE.remove()).hotkey("Ctrl+Del")
                .action(ACTION_CREATE_IN_CARD, (Runnable) () -> {
                    changeView(ViewMode.Card, true);
                    recordSetControl.createRecord();
                }).hint("Создать").icon(DefaultResources.INSTANCE.newDocument()).hotkey("Ctrl+Alt+N")
                .bind(createDocumentButton = new TextButton())
                // обработчики карточки
                .action("create", (Runnable) () -> recordSetControl.createRecord()).hint("Новая запись").icon(CommonResources.$.actionCreate()).hotkey("Insert")
                .action("rejectChanges", (Runnable) () -> {
                    if (viewMode != ViewMode.PrintForm) recordSetControl.rejectChanges();
                }).hint("Отменить изменения").icon(DefaultResources.INSTANCE.iconCancel())
                .action("-18", (Runnable) () -> {
                    // Asks the server for the content to sign for the selected record. If there is
                    // content, a signing dialog opens and the record is refreshed when it closes;
                    // otherwise the record is refreshed at once.
                    StimateAsyncCall.doCall(() -> {
                        documentsRpc.getDocumentForSign(objType, getSelectedRecord().getRecordId(), sectionId, new StimateAsyncResponseCallback<String>() {
                            @Override
                            protected void success(StimateAsyncResponse<String> result) {
                                if (result.getResult() != null) {
                                    SignDocumentDialog dialog = new SignDocumentDialog(objType, getSelectedRecord().getRecordId(), sectionId, getSelectedRecord().getTitle(), result.getResult());
                                    dialog.addDialogHideHandler(e -> recordSetControl.refreshRecord());
                                    dialog.show();
                                } else recordSetControl.refreshRecord();
                            }
                        });
                    });
                }).hint("Цифровая подпись").icon(DefaultResources.INSTANCE.iconSignature())
                .action("-19", (Runnable) () -> recordSetControl.copy()).hint("Создать копию документа")
                .action("copyToClipboard", (ActionCommand) ctx -> recordSetControl.copyToClipboard(ctx)).hotkey("Ctrl+C").allowHotKeyEventPropagation().hint("Копировать в буфер")
                .action("pasteFromClipboard", (Runnable) () -> recordSetControl.pasteRecords()).hint("Вставить из буфера [Crtl+V]")
                .action("-17", (Runnable) this::printSelectedRecords).hint("Экспорт в Excel...")
                .action("selectAll", (Runnable) () -> gridRecordSetView2.selectAll()).hint("Выбрать все").hotkey("Ctrl+A")
                .action(ACTION_DOCUMENT_STATE, (Runnable) () -> {
                    // менюшка внутри
                }).hint("Статус документа").bind(changeStatusMenuItem = new MenuItem())
                .action(ACTION_GET_LINK, (Runnable) this::onActionGetLink).icon(DefaultResources.INSTANCE.linkDocument()).hint("Получить ссылку")
                .action(ACTION_CHANGE_VIEW, (Runnable) () -> changeView(viewMode == ViewMode.Grid ? ViewMode.Card : ViewMode.Grid, false))
                .hotkey("Ctrl+Q");

        // The templates action may be absent, which is why other code fetches it with get and
        // checks for null.
        if (!AppProperties.getBoolean("stimate.documents.grid.disable-show-templates-dialog-context-menu-action", false)) {
            actionsBuilder.action(ACTION_SHOW_TEMPLATES_DIALOG, (Runnable) this::showTemplatesDialog).hint("Сохранить как шаблон...");
        }

        actionsBuilder
                .action(ACTION_SELECT_FIRST, "", () -> recordSetControl.selectFirst()).hint("Первая запись").icon(DefaultResources.INSTANCE.selectFirstIcon())
                .action(ACTION_SELECT_LAST, "", () -> recordSetControl.selectLast()).hint("Последняя запись").icon(DefaultResources.INSTANCE.selectLastIcon())
                .action(ACTION_SELECT_NEXT, "", () -> recordSetControl.selectNext()).hint("Следующая запись").icon(DefaultResources.INSTANCE.selectNextIcon())
                .action(ACTION_SELECT_PREV, "", () -> recordSetControl.selectPrev()).hint("Предыдущая запись").icon(DefaultResources.INSTANCE.selectPrevIcon())
                .action(ACTION_SHOW_DOCUMENT_SCHEME, (Runnable) () -> multyPanelContainer.showScheme()).icon(DefaultResources.INSTANCE.hierarchy()).hint("Схема документа");

        actionsBuilder
                .action(ACTION_COPY_CELL, "Копировать текст ячейки", this::copyCelltoBuffer).hotkey("Ctrl+Shift+C");

        ActionsList actions = actionsBuilder.buildActionsList();

        // Permission checks use permanent disabling, so the corresponding actions stay off
        // whatever the selection.
        if (!StimateClientSecurity.hasCreatePermission(objType)) {
            actions.get("create").setPermanentDisabled();
            actions.get(ACTION_CREATE_IN_CARD).setPermanentDisabled();
            actions.get("-19").setPermanentDisabled();
            actions.get("pasteFromClipboard").setPermanentDisabled();
        }

        if (!StimateClientSecurity.hasDeletePermission(objType)) {
            actions.get("delete").setPermanentDisabled();
        }

        if (!StimateClientSecurity.hasUpdatePermission(objType)) {
            actions.get("save").setPermanentDisabled();
        }

        // Link actions work only in the natural mode; createToolBar also adds the link button only
        // then.
        if (!natural) {
            actions.get(ACTION_GET_LINK).setPermanentDisabled();
        }

        return actions;
    }

    /**
     * Builds the drop-down for the create button when templates exist. The first item is bound to
     * create-in-card through an adapter stored under "adapter", so the adapter can be unbound
     * later. Each template item carries its DocumentTemplate under "documentTemplate" and uses the
     * shared template handler.
     */
    private Menu createCreateByTemplateMenu(DocumentTemplate[] templates, ActionsList actions) {
        Menu menu = new Menu();

        MenuItem menuItem = new MenuItem("Создать");
        MenuItemAdapter menuItemAdapter = new MenuItemAdapter(menuItem);
        menuItem.setData("adapter", menuItemAdapter);
        actions
                .get(ACTION_CREATE_IN_CARD)
                .bind(menuItemAdapter);
        menu.add(menuItem);

        menu.add(new SeparatorMenuItem());

        for (DocumentTemplate t : templates) {
            menuItem = new MenuItem(t.getName());
            menuItem.setData("documentTemplate", t);
            menu.add(menuItem);
            menuItem.addSelectionHandler(getCreateByTemplateMenuItemSelectionHandler());
        }

        return menu;
    }

    /**
     * Chooses the extended or simple filter panel by an application property; both call
     * onFilterApplied. Its buttons stay locked until createRecordSetControl unlocks them, and they
     * are relocked during each filtered reload.
     */
    private void createFilterPanel() {
        if (AppProperties.getBoolean("stimate.documents-extended-filter-enabled")) {
            filtersPanel = new DocumentExtendedFilterPanel(this::onFilterApplied, sectionId, objType, documentMetadata);
        } else {
            filtersPanel = new DocumentSimpleFilterPanel(this::onFilterApplied, sectionId, objType);
        }
        filtersPanel.ensureDebugId("documentFiltersPanel");
        filtersPanel.setButtonsPanelLocked(true);
        if (documentMetadata.getSearch() != null) {
            filtersPanel.fillPropertiesGridStore(documentMetadata.getSearch(), documentMetadata.getFilter());
        }
    }

    /**
     * Builds the object-groups tree. A single selected group is sent to the server, and the data
     * is then reloaded with the parent id the server returns. If that call fails, the data is
     * loaded with no parent group.
     */
    private void createGroupsPanel() {
        groupsPanel = new ObjectGroupsPanel(sectionId, "documents", objType, false);
        groupsPanel.addSelectionChangedHandler(event -> {
            List<TreeItem> selection = event.getSelection();
            if (selection != null && selection.size() == 1) {
                StimateCommonRpc.Async.sendCommandReturnStringFromAttribute("ParentID",
                        new RpcRequest("documents", "SetTreeGroup")
                                .addParameter("DocCfgID", objType)
                                .addParameter("SectionID", sectionId)
                                .addParameter("ParentID", selection.get(0).getId()),
                        new BaseAsyncCallback<String>() {
                            @Override
                            protected void onAny(String result, Throwable caught) {
                                loadData(caught == null ? result : null);
                            }
                        }
                );
            }
        });
        groupsPanel.setHeadingText("Группы объектов");
    }

    /**
     * Builds the grid context menu from the shared actions. It must run after createActions, which
     * creates changeStatusMenuItem. The sum-by-field item added here is empty;
     * createRecordSetControl binds it afterwards.
     */
    private Menu createMenu(ActionsList actions) {
        LoadableAbiMenu loadableAbiMenu = new LoadableAbiMenu();

        if (documentMetadata.getGrid().isHasStatus()) {
            loadableAbiMenu.add(changeStatusMenuItem);
        }

        if (!Strings.isNullOrEmpty(documentMetadata.getSequenceName())) {
            loadableAbiMenu.add(new MenuItem("Нумерация...", (SelectionHandler) (e) -> {
                new SequenceDialog(documentMetadata.getSequenceName(), null).show();
            }));
        }

        actions.get("-19").addTo(loadableAbiMenu);
        actions.get("-17").addTo(loadableAbiMenu);

        // действие может быть отключено настройками
        Action showTemplatesDialogAction = actions.get(ACTION_SHOW_TEMPLATES_DIALOG);
        if (showTemplatesDialogAction != null) {
            showTemplatesDialogAction.addTo(loadableAbiMenu);
        }

        // Left empty here; SumByFieldActionSupport fills it and binds it to its action.
        loadableAbiMenu.add(sumByFieldMenuItem = new MenuItem());

        FluentIterable
                .from(new StimateToolsBuilder()
                        .metadatas(documentMetadata.getMenuMetadata())
                        .forceStartSeparator(true)
                        .permitSecurityChecker(id -> StimateClientSecurity.hasReadPermission("2808", id))
                        .selectHandler(btm -> recordSetControl.handleToolButtonAction(btm.getId()))
                        .actionsList(actions)
                        .buildAsMenuItems()
                )
                .forEach(item -> loadableAbiMenu.add(item));

        // windows clipboard и всякие такие
        loadableAbiMenu.add(new SeparatorMenuItem());
        actions.get("copyToClipboard").addTo(loadableAbiMenu);
        actions.get("pasteFromClipboard").addTo(loadableAbiMenu);

        // стандартные операции с документами
        loadableAbiMenu.add(new SeparatorMenuItem());
        actions.get("create").addTo(loadableAbiMenu);
        actions.get("save").addTo(loadableAbiMenu);
        actions.get("rejectChanges").addTo(loadableAbiMenu);
        actions.get("delete").addTo(loadableAbiMenu);
        actions.get("selectAll").addTo(loadableAbiMenu);

        // копирование текста ячейки
        loadableAbiMenu.add(new SeparatorMenuItem());
        actions.get(ACTION_COPY_CELL).addTo(loadableAbiMenu);

        // The loader asks the server for item states each time it runs; see createMenuLoader.
        loadableAbiMenu.setLoader(createMenuLoader());

        loadableAbiMenu.ensureDebugId("recordSetGridContextMenu");
        return loadableAbiMenu;
    }

    /**
     * Before the context menu opens, it requests the menu state for the selected record, or "0"
     * when nothing is selected. Even on failure the callback completes with null, so the menu
     * still opens with locally computed states.
     */
    private LoadableAbiMenu.MenuLoader createMenuLoader() {
        return callback -> {
            documentsRpc
                    .getDocumentMenuState(
                            objType,
                            getSelectedRecord() != null ? getSelectedRecord().getRecordId() : "0",
                            documentMetadata.getGrid().isHasStatus(),
                            new ClientAsyncCallback<DocumentContextMenuStatus>() {
                                @Override
                                protected void failure(Throwable caught) {
                                    Log.error("Ошибка при обработке ответа запроса статусов документа и состояния контекстного меню.");
                                    callback.onSuccess(null);
                                }

                                @Override
                                protected void success(DocumentContextMenuStatus result) {
                                    // сначала все включаются
                                    recordSetContext.updateActions();
                                    if (result.getMenuItemStatuses() != null) {
                                        for (MenuItemStatus mis : result.getMenuItemStatuses()) {
                                            Action action = recordSetContext.getActions().get(mis.getId());
                                            if (action != null) {
                                                action.setEnabled(action.isEnabled() & !mis.isDisabled());
                                            }
                                        }
                                    }
                                    if (documentMetadata.getGrid().isHasStatus()) {
                                        // The state submenu is cleared and rebuilt on every load.
                                        // Each item is checked when it is the current state and
                                        // holds its target status under the state data key.
                                        Menu subMenu = getChangeStateMenu();
                                        subMenu.clear();
                                        if (result.getStates() != null && result.getStates().length > 0) {
                                            for (DocumentState docState : result.getStates()) {
                                                MenuItem stateMenuItem = new ToggleMenuItem(docState.getCaption(), docState.isCurrentState());
                                                if (docState.getImage() != null) {
                                                    stateMenuItem.setIcon(ImageUtils.getExternalImageResource(docState.getImage()));
                                                }
                                                stateMenuItem.setData(DOCUMENT_STATE_DATA_KEY, docState.getStatus());
                                                subMenu.add(stateMenuItem);
                                            }
                                            changeStatusMenuItem.setSubMenu(subMenu);
                                        }
                                        // The state item is enabled only when the server returned
                                        // states and a record is selected.
                                        changeStatusMenuItem.setEnabled(result.getStates() != null && result.getStates().length > 0 && getSelectedRecord() != null);
                                    }

                                    callback.onSuccess(null);
                                }
                            }
                    );
        };
    }

    /**
     * Shows the print-form button with one menu item per form. Selecting one stores the form for
     * loadMultipageContent, sets the labels, and switches to PrintForm only after the panel has
     * finished loading.
     */
    private void createPrintFormButtonMenu() {
        printFormButton.setVisible(true);
        Menu printFormMenu = new AbiMenu();

        for (FormMetadata form : documentMetadata.getForms()) {
            MenuItem printFormMenuItem = new MenuItem(form.getName());
            printFormMenuItem.setData(PRINT_FORM_DATA_KEY, form);
            printFormMenu.add(printFormMenuItem);
        }

        printFormButton.setMenu(printFormMenu);

        printFormMenu.addSelectionHandler(event -> {
            selectedFormMetadata = (FormMetadata) event.getSelectedItem().getData(PRINT_FORM_DATA_KEY);
            printFormView.setLabelText(selectedFormMetadata.getName());
            printFormTabPanel.setDocname(selectedFormMetadata.getName());
            printFormTabPanel.load(() -> changeView(ViewMode.PrintForm, false));
        });
    }

    /**
     * Builds the print-form view. Its tab panel loads content for the selected master record and
     * the form chosen in the print-form menu. Close empties the tabs and returns to the mode that
     * was active before print form.
     */
    private DocumentPrintFormView createPrintFormView() {
        TextButton closeButton = createTextButton("Закрыть", DefaultResources.INSTANCE.remove(),
                e -> {
                    printFormTabPanel.removeAll();
                    changeView(beforePrintFormViewMode, false);
                });

        printFormTabPanel = new StimateReportsTabPanel() {
            @Override
            public void loadMultipageContent(BaseAsyncCallback<?> callback) {
                documentsRpc.getDocumentForm(
                        rpcRequestBuilder.createGetDocumentFormRequest(getSelectedMasterRecordId(), selectedFormMetadata.getId()),
                        (BaseAsyncCallback) callback
                );
            }
        };
        printFormTabPanel.getToolBar().add(new FillToolItem());
        printFormTabPanel.getToolBar().add(closeButton);

        return new DocumentPrintFormView(printFormTabPanel);
    }

    /**
     * Creates the record set control and both master views. Order matters: actions must exist
     * before the menu that uses them. rpcRequestBuilder is assigned here and later used by print
     * forms and templates. Grid and card share one loader, context and column config factory, so
     * switching views keeps the same data.
     */
    private void createRecordSetControl(DocumentMetadata tableMetadata) {
        GridViewPreferencesManager gridPreferencesManager = GridViewPreferencesManager.of(preferences);
        gridPreferencesManager.preprocessMetadata(tableMetadata);

        recordSetContext = new RecordSetContext<>(documentMetadata);
        recordSetContext.setActions(createActions());
        recordSetContext.setActionsUpdater(this::updateActions);
        recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
        recordSetContext.setUsePrefixOnGetRecord(!documentMetadata.isHasTree());
        // Image hints are fetched per record and image index; with no record, the callback gets
        // null directly.
        recordSetContext.setImageHintProvider((record, imgIndex, callback) -> {
            if (record != null) {
                documentsRpc.getImageHint(objType, record.getRecordId(), imgIndex, callback);
            } else {
                callback.onSuccess(null);
            }
        });

        // Icon URLs for a row come from the grid's comma-separated image fields; empty values are
        // skipped. For example, image fields "A,B" with A empty and B set give one icon. An
        // inserted record also gets the add icon at the end.
        recordSetContext.setExternalIconProvider(r -> {
            List<String> result = new ArrayList<>();
            if (r != null && !Strings.isNullOrEmpty(tableMetadata.getGrid().getImageFields())) {
                for (String fieldname : tableMetadata.getGrid().getImageFields().split(",")) {
                    String img = r.getId(fieldname);
                    if (!Strings.isNullOrEmpty(img)) {
                        result.add(img);
                    }
                }
            }
            if (r != null && r.isInserted()) {
                result.add(DocumentFilterPanelImages.INSTANCE.add().getSafeUri().asString());
            }
            return result.toArray(new String[0]);
        });

        // Forced updates turn on both auto-save and auto-commit. Otherwise exactly one is on,
        // depending on the client's auto-commit flag.
        if (documentMetadata.isForceUpdates()) {
            recordSetContext.setAutoSave(true);
            recordSetContext.setAutoCommit(true);
        } else {
            recordSetContext.setAutoSave(!autoCommitEnabled);
            recordSetContext.setAutoCommit(autoCommitEnabled);
        }

        // Adds styles on top of the default cell style. A row whose DocCfgID differs from both
        // this type and the metadata's image configuration is marked dead. A cell is marked locked
        // when the user lacks update permission on the column or on the whole type.
        recordSetContext.setCellDecorator(new RecordCellDecorator() {
            @Override
            public String getCellStyle(Record record, ColumnMetadata metadata, BaseTableMetadata<?> tableMetadata) {
                String result = super.getCellStyle(record, metadata, tableMetadata);

                // документы чужой конфигурации
                if (record.get("DocCfgID") != null) {
                    String dci = record.get("DocCfgID").getText();
                    if (!Objects.equals(dci, objType) && !Objects.equals(dci, documentMetadata.getImageDocCfg())) {
                        result += " " + RecordSetGridResources.INSTANCE.css().deadCell() + " ";
                    }
                }

                // закрытые поля в документах
                if (!StimateClientSecurity.hasUpdatePermission(String.valueOf(2521), metadata.getId()) ||
                        !StimateClientSecurity.hasUpdatePermission(objType)) {
                    result += " " + RecordSetGridResources.INSTANCE.css().locked2Cell() + " ";
                }
                return result;
            }

        });

        recordSetControl = new RecordSetControl(rpcRequestBuilder = new DocumentsRpcRequestBuilder(documentContext), recordSetContext);
        // The mask is removed as soon as a reload event arrives. The filter buttons and refresh
        // button come back only after a 500 ms delay.
        recordSetControl.addRecordSetControlReloadEventHandler(e -> {
            unmask();
            new DelayedTask() {
                @Override
                public void onExecute() {
                    if (filtersPanel != null) {
                        filtersPanel.setButtonsPanelLocked(false);
                    }
                    if (refreshButton != null) {
                        refreshButton.setEnabled(true);
                    }
                }
            }.delay(500);
        });

        SumByFieldActionSupport sumByFieldActionsSupport = new SumByFieldActionSupport(recordSetContext);
        sumByFieldActionsSupport.bindActionToMenuItem("sumByField", sumByFieldMenuItem);
        recordSetControl.addActionsSupport(sumByFieldActionsSupport);

        recordSetControl.addActionsSupport(new DefaultActionsSupport(recordSetContext));

        DocumentColumnConfigsFactory columnConfigsFactory = new DocumentColumnConfigsFactory(documentContext, recordSetControl);

        gridRecordSetView2 = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);
        gridPreferencesManager.bindGrid(gridRecordSetView2, recordSetControl);
        commitChangesActionsSupport = new CommitChangesActionsSupport(recordSetControl);

        gridRecordSetView2.asWidget().ensureDebugId("documentMasterGrid");
        // When the create button is overridden, a down-arrow on the grid's last row runs the
        // override tool button; otherwise the event is ignored here.
        gridRecordSetView2.addHandlers(new ViewHandler() {
            @Override
            public void onDownArrowKeydownInGridOnLastRowEvent(DownArrowKeydownInGridOnLastRowEvent event) {
                if (isCreateButtonOverriden()) {
                    recordSetControl.handleToolButtonAction(createActionOverrideButtonId);
                }
            }
        });

        cardRecordSetView2 = new CardRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, columnConfigsFactory);

        cardViewContainer = new HorizontalLayoutContainer();
        // The status bar column is 50 px wide and the card takes the remaining width. In GXT
        // layout data, values above 1 are pixels and values up to 1 are fractions.
        cardViewContainer.add(createCardStatusBar(), new HorizontalLayoutContainer.HorizontalLayoutData(50, 1));
        cardViewContainer.add(cardRecordSetView2, new HorizontalLayoutContainer.HorizontalLayoutData(1, 1));

        cardLayout = createCardLayoutContainer();
        cardLayout.add(cardViewContainer);
        cardLayout.add(gridRecordSetView2);

        // Only Grid selects the grid at start. Any other initial mode, PrintForm included, starts
        // on the card.
        if (viewMode == ViewMode.Grid) {
            recordSetControl.setView(gridRecordSetView2);
            cardLayout.setActiveWidget(gridRecordSetView2);
        } else {
            recordSetControl.setView(cardRecordSetView2);
            cardLayout.setActiveWidget(cardViewContainer);
        }

        if (statusBarBinding != null) recordSetControl.addUpdateStatusBarEventHandler(statusBarBinding);
        // The filter panel was locked in createFilterPanel; it is unlocked once the control
        // exists.
        if (filtersPanel != null) filtersPanel.setButtonsPanelLocked(false);
        recordSetControl.setEditable(StimateClientSecurity.hasUpdatePermission(objType));

        if (selectableViewDelegate != null) {
            selectableViewDelegate.setMainHasSupportSelection(recordSetControl);
        }
    }

    /**
     * Builds the narrow strip beside the card. It holds a status button whose icon and tooltip
     * updateCardStatusButton sets, and whose menu is the loadable state menu.
     */
    private Widget createCardStatusBar() {
        VerticalLayoutContainer cardStatusBar = new VerticalLayoutContainer();

        cardStatusBar.addStyleName(AbiCommonResources.CSS.toolbarBackground());
        cardStatusBar.addStyleName(AbiCommonResources.CSS.borderRight());

        cardStatusButton = new TextButton();
        cardStatusButton.setScale(ButtonCell.ButtonScale.MEDIUM);
        cardStatusButton.setIconAlign(ButtonCell.IconAlign.LEFT);
        cardStatusButton.setMenu(getChangeStateLoadableMenu());
        cardStatusBar.add(cardStatusButton, new VerticalLayoutContainer.VerticalLayoutData(48, 34, new Margins(2)));

        return cardStatusBar;
    }

    /**
     * Builds the refresh button used when no filter panel is shown. A click stores the selected
     * master id as pending, so the reload reselects it. It then masks the view and disables the
     * button until the next reload event enables it again.
     */
    private void createRefreshButton() {
        BaseToolMetadata rbm = new BaseToolMetadata();
        rbm.setImage(REFRESH_BUTTON_IMAGE_INDEX);
        rbm.setId("refreshButton");
        rbm.setHint("Обновить справочник " + (Strings.isNullOrEmpty(documentMetadata.getCaption()) ? "" : "\"" + documentMetadata.getCaption() + "\""));

        refreshButton = (TextButton) new StimateToolsBuilder()
                .metadatas(new BaseToolMetadata[]{rbm})
                .selectHandler(btm -> {
                    String smrid = getSelectedMasterRecordId();
                    if (!Strings.isNullOrEmpty(smrid)) {
                        selectIds = new String[]{smrid};
                    }
                    mask(RefBooksView.I18n.MESSAGES.loading());
                    refreshButton.setEnabled(false);
                    reloadInternal();
                })
                .buildAsButtons()
                .get(0);
        // Disabled until the first reload event enables it.
        refreshButton.setEnabled(false);
    }

    private TextButton createTextButton(String hint, ImageResource icon, SelectEvent.SelectHandler handler) {
        TextButton button = new TextButton();
        button.setToolTip(hint);
        button.setIcon(icon);
        button.addSelectHandler(handler);
        return button;
    }

    /**
     * Lays out the toolbar in a fixed order, ending with a filler and the hidden print-form
     * button; addToolButtons relies on that order. It uses commitChangesActionsSupport, so it must
     * run after createRecordSetControl. Every control starts disabled until updateActions runs.
     */
    private ToolBar createToolBar(ActionsList actions) {
        // Этот разделитель и доступ к нему через заданный Id нужны для
        // показа/скрытия кнопок общего управления тулбаром в зависимости
        // от того, отображается ли карточка в новом окне (эти кнопки не
        // должны быть видны, т.к. управление теперь идет через окно).
        SeparatorToolItem separator = new SeparatorToolItem(new AbiSeparatorToolItemAppearance());
        separator.setId(TOOL_BAR_SEPARATOR_ID);

        changeViewModeButton = new ToggleButton();
        changeViewModeButton.setIcon(DefaultResources.INSTANCE.iconCard());
        changeViewModeButton.setToolTip(CHANGE_VIEW_BUTTON_TEXT);
        changeViewModeButton.setData(GXT_MENUTEXT_KEY, CHANGE_VIEW_BUTTON_TEXT);
        changeViewModeButton.addSelectHandler(event -> changeView(changeViewModeButton.getValue() ? ViewMode.Card : ViewMode.Grid, false));

        ToolBar toolBar = new ToolBar();
        toolBar.setTabIndex(0);
        toolBar.setBorders(false);
        toolBar.ensureDebugId("documentToolbar");

        toolBar.add(createDocumentButton);

        actions.get("save").addTo(toolBar);
        actions.get("rejectChanges").addTo(toolBar);
        actions.get("delete").addTo(toolBar);

        toolBar.add(separator);
        actions.get(ACTION_SELECT_FIRST).addTo(toolBar);
        actions.get(ACTION_SELECT_PREV).addTo(toolBar);
        actions.get(ACTION_SELECT_NEXT).addTo(toolBar);
        actions.get(ACTION_SELECT_LAST).addTo(toolBar);

        toolBar.add(separator);
        toolBar.add(changeViewModeButton);
        actions.get(ACTION_SHOW_DOCUMENT_SCHEME).addTo(toolBar);

        actions.get(ACTION_SHOW_CARD_IN_WINDOW).addTo(toolBar);
        if (natural) {
            actions.get(ACTION_GET_LINK).addTo(toolBar);
        }

        commitChangesActionsSupport.addToToolBar(toolBar);

        if (refreshButton != null) {
            toolBar.add(separator);
            toolBar.add(refreshButton);
        }

        toolBar.add(new FillToolItem());

        printFormButton = new TextButton(PRINTFORM_BUTTON_TEXT);
        printFormButton.setData(GXT_MENUTEXT_KEY, PRINTFORM_BUTTON_TEXT);
        printFormButton.setScale(ButtonCell.ButtonScale.SMALL);
        printFormButton.setVisible(false);
        toolBar.add(printFormButton);

        disableToolBarControls();
        // Runs last, so the server tool buttons are inserted before the filler and print-form
        // button.
        addToolButtons(toolBar, actions);

        return toolBar;
    }

    /**
     * Turns off all actions plus the view toggle and print-form button; the next updateActions
     * turns the allowed ones back on.
     */
    private void disableToolBarControls() {
        recordSetContext.getActions().disable();
        changeViewModeButton.setEnabled(false);
        printFormButton.setEnabled(false);
    }

    /**
     * Lazily creates the state submenu for the context menu; createMenuLoader fills it.
     */
    private Menu getChangeStateMenu() {
        if (changeStateMenu == null) {
            changeStateMenu = new AbiMenu();
            changeStateMenu.ensureDebugId("changeStateMenu");
            changeStateMenu.addSelectionHandler(changeStatusMenuItemSelectionHandler);
        }
        return changeStateMenu;
    }

    /**
     * Lazily creates the card status button's menu. Its loader fetches the states for the selected
     * record, or "0" when none. It yields no items when the grid has no status or no states are
     * returned, and null on failure.
     */
    private Menu getChangeStateLoadableMenu() {
        if (changeStateLoadableMenu == null) {
            changeStateLoadableMenu = new LoadableAbiMenu();
            changeStateLoadableMenu.setCheckSeparator(false);
            changeStateLoadableMenu.setLoader(new LoadableAbiMenu.MenuLoader() {
                @Override
                public void loadMenuItems(AsyncCallback<List<Item>> callback) {
                    documentsRpc.getDocumentStates(objType, getSelectedRecord() != null ? getSelectedRecord().getRecordId() : "0", new ClientAsyncCallback<DocumentState[]>() {
                        @Override
                        protected void failure(Throwable caught) {
                            callback.onSuccess(null);
                        }

                        @Override
                        protected void success(DocumentState[] result) {
                            List<Item> items = new ArrayList<>();
                            if (documentMetadata.getGrid().isHasStatus() && !Lists.isNullOrEmpty(result)) {
                                for (DocumentState docState : result) {
                                    MenuItem stateMenuItem = new ToggleMenuItem(docState.getCaption(), docState.isCurrentState());
                                    if (docState.getImage() != null) {
                                        stateMenuItem.setIcon(ImageUtils.getExternalImageResource(docState.getImage()));
                                    }
                                    stateMenuItem.setData(DOCUMENT_STATE_DATA_KEY, docState.getStatus());
                                    items.add(stateMenuItem);
                                }
                            }
                            callback.onSuccess(items);
                        }
                    });
                }
            });
            changeStateLoadableMenu.addSelectionHandler(changeStatusMenuItemSelectionHandler);
        }
        return changeStateLoadableMenu;
    }

    /**
     * Creates the template handler once and returns the same instance. A click sends the template
     * name to the server, which returns the new document id. The card then opens in the window and
     * that record is selected.
     */
    private SelectionHandler<Item> getCreateByTemplateMenuItemSelectionHandler() {
        if (createByTemplateMenuItemSelectionHandler == null) {
            createByTemplateMenuItemSelectionHandler = event -> {
                DocumentTemplate t = (DocumentTemplate) event.getSelectedItem().getData("documentTemplate");
                StimateCommonRpc.Async.sendCommandReturnStringFromAttribute(
                        "Result",
                        rpcRequestBuilder.createHandleSampleRequest(t.getName()),
                        new BaseAsyncCallback<String>() {
                            @Override
                            protected void success(String result) {
                                changeView(ViewMode.Card, true);
                                recordSetControl.selectById(result);
                            }
                        }
                );
            };
        }
        return createByTemplateMenuItemSelectionHandler;
    }

    /**
     * Both selection helpers require the record set control to exist.
     */
    private Record getSelectedRecord() {
        return recordSetControl.getSelectedItem();
    }

    private List<Record> getSelectedRecords() {
        return recordSetControl.getSelectedItems();
    }

    /**
     * Loads the metadata and builds the UI. Before the request it marks InProgress; on failure it
     * goes back to Clear, so a later activation retries.
     */
    private void loadMetadata() {
        initStatus = LoadingStatus.InProgress;

        documentsRpc.getDocumentsMetadata(
                sectionId,
                objType,
                new BaseAsyncCallback<DocumentMetadata>(this) {
                    @Override
                    protected void onAny(DocumentMetadata result, Throwable caught) {
                        super.onAny(result, caught);
                        if (caught != null) {
                            initStatus = LoadingStatus.Clear;
                        }
                    }

                    @Override
                    protected void success(DocumentMetadata result) {
                        documentMetadata = result;

                        // The left panel comes first, because createRecordSetControl checks
                        // filtersPanel and createToolBar checks refreshButton.
                        makeLeftPanel();

                        prepareDocument();

                        wrapContainer.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1.0, 40));
                        wrapContainer.add(container, new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0));

                        if (inWindow) {
                            showInWindow(viewMode);
                        } else {
                            wrapContainer.forceLayout();
                        }
                        reloadInternal();

                        // Set only after building and starting the first reload. Calls made
                        // earlier just store their request.
                        initStatus = LoadingStatus.Initialized;
                    }
                }
        );
    }

    /**
     * Shows filters only when both the settings and the metadata's search fields allow them;
     * otherwise it builds the refresh button. For example, show-filter on with an empty search
     * list gives the refresh button and no filter panel. With groups and filters, they share the
     * west panel half and half. With neither, null is placed in the west region.
     */
    private void makeLeftPanel() {
        filtersVisible = filtersVisible && !Lists.isNullOrEmpty(documentMetadata.getSearch());
        if (filtersVisible) createFilterPanel();
        else createRefreshButton();

        boolean hasGroupPanel = documentMetadata.isHasTree();
        if (hasGroupPanel) createGroupsPanel();

        if (filtersVisible && hasGroupPanel) {
            VerticalLayoutContentPanel vlcp = new VerticalLayoutContentPanel();
            vlcp.addContentPanel(groupsPanel, new VerticalLayoutContainer.VerticalLayoutData(1.0, 0.5));
            vlcp.addContentPanel(filtersPanel, new VerticalLayoutContainer.VerticalLayoutData(1.0, 0.5));
            leftWidget = vlcp;
        } else if (hasGroupPanel) {
            leftWidget = groupsPanel;
        } else if (filtersVisible) {
            leftWidget = filtersPanel;
        }

        if (leftWidget != null) {
            leftWidget.addStyleName(ThemeStyles.get().style().borderTop());
        }

        container.setWestWidget(
                leftWidget,
                new BorderLayoutDataBuilder()
                        .west()
                        .floatable(false)
                        .size(300)
                        .margins(new Margins(0, 4, 0, 0))
                        .build()
        );
    }

    /**
     * Copies a direct link to the selected master record that opens it as a modal card. The popup
     * is anchored to the first component bound to the link action.
     */
    private void onActionGetLink() {
        CopyTextPopup.copyLink(
                new StimateDocumentUrlBuilder()
                        .document(sectionId, objType)
                        .configName()
                        .workplace()
                        .docId(getSelectedMasterRecordId())
                        .showAsModalCard()
                        .directLink()
                        .build(),
                (Component) recordSetContext.getActions().get(ACTION_GET_LINK).getComponents().get(0).as(),
                null
        );
    }

    /**
     * Builds the center area once the record set control exists. Only the first tool button
     * captioned as the create override counts. Print forms are built only when there are forms and
     * no print view yet.
     */
    private void prepareDocument() {
        if (!Lists.isNullOrEmpty(documentMetadata.getToolButtons())) {
            for (BaseToolMetadata toolButtonMetadata : documentMetadata.getToolButtons()) {
                if (BUTTON_CREATE_OVERRIDE_CAPTION.equals(toolButtonMetadata.getCaption())) {
                    createActionOverrideButtonId = toolButtonMetadata.getId();
                    break;
                }
            }
        }

        createRecordSetControl(documentMetadata);
        toolBar = createToolBar(recordSetContext.getActions());
        toolBar.addStyleName(AbiCommonResources.CSS.toolbarBackground());

        if (documentMetadata.getForms() != null
                && documentMetadata.getForms().length > 0
                && printFormView == null) {
            createPrintFormButtonMenu();
            cardLayout.add(printFormView = createPrintFormView());
        }

        updateCreateByTemplatesMenu();
        // Detail tables never auto-commit under forced updates; otherwise they follow the master
        // context.
        boolean autoCommit = documentMetadata.isForceUpdates() ? false : recordSetContext.isAutoCommit();
        DocumentDetailViewFactory detailViewFactory = new DocumentDetailViewFactory(this, selectableViewDelegate, settings, autoCommit);
        Function<BaseTableMetadataHierarchyItem, IsWidget> viewCreator = (hierarchyItem) -> {
            // The master item is recognised by reference equality with the loaded metadata. It
            // receives the shared record set control and the card layout as its view, and master
            // selection changes are routed to onRecordSelected.
            if (hierarchyItem.getBaseTableMetadata() == documentMetadata) {
                // мастер-таблица
                rootHierarchyExt = hierarchyItem;
                rootHierarchyExt.setRecordSetControl(recordSetControl);
                recordSetControl.addSelectionChangedHandler(e -> onRecordSelected(rootHierarchyExt));
                return cardLayout;
            } else {
                // делаем детальную карточку для подчиненных таблиц
                return detailViewFactory.createDetailView(hierarchyItem);
            }
        };

        multyPanelContainer = new StimateMultiPanelContainer(documentMetadata, settings.getDetailObjType(), viewCreator);
        // Before another tab is shown, a table with unsaved changes is saved and given the switch
        // callback (returning true). Returning false means there was nothing to save.
        multyPanelContainer.setBeforeTabChangeHandler((selectedItem, callback) -> {
            if (selectedItem != null) {
                RecordSetControl rsc = selectedItem.getRecordSetControl();
                if (rsc != null && rsc.hasModifiedOrNewRecord()) {
                    rsc.saveRecordWithCallback(callback);
                    return true;
                }
            }
            return false;
        });
        multyPanelContainer.setPreferences(preferences.getGridPreferences().getDetailsPreferences());
        setCenterWidget(multyPanelContainer);
    }

    /**
     * Replaces the center widget and relayouts only when it actually changes, so repeated mode
     * switches do no extra layout work.
     */
    private void setCenterWidget(IsWidget widget) {
        if (!Objects.equals(container.getCenterWidget(), widget)) {
            container.setCenterWidget(widget,
                    new BorderLayoutDataBuilder()
                            .floatable(false)
                            .margins(new Margins(-2, 0, 0, 3))
                            .build());
            container.forceLayout();
        }
    }

    /**
     * Starts a data load. Tree documents go through the groups panel with only the first pending
     * id. Others refresh all rows, or refresh with the pending ids so they are selected.
     */
    private void reloadInternal() {
        if (documentMetadata.isHasTree()) {
            groupsPanel.reloadRootObjectGroups(Lists.isNullOrEmpty(selectIds) ? null : selectIds[0]);
        } else {
            if (Lists.isNullOrEmpty(selectIds)) {
                recordSetControl.refresh();
            } else {
                recordSetControl.refresh(selectIds);
            }
        }
    }

    /**
     * Moves the toolbar and container into the modal window. Because a GWT widget has one parent,
     * adding them to the window's container takes them out of the view. The west panel is removed
     * while the window is open. Nothing happens when the window is already shown.
     */
    private void showInWindow(ViewMode viewMode) {
        if (windowView == null) {
            windowView = new Window();
            windowView.setHeadingText(documentMetadata.getCaption());
            windowView.setMinHeight(300);
            windowView.setMinWidth(400);
            windowView.setClosable(true);
            windowView.setOnEsc(true);
            windowView.setModal(true);
            windowView.setMaximizable(true);

            // When the window closes, it puts the west panel back with its old layout data and
            // rebuilds the view's contents. It returns to the remembered mode and clears the
            // marker, so the window can open again.
            windowView.addHideHandler(event -> {

                if (leftWidget != null) {
                    container.setWestWidget(leftWidget, (BorderLayoutContainer.BorderLayoutData) leftWidget.getLayoutData());
                }
                wrapContainer.clear();
                wrapContainer.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, 40));
                wrapContainer.add(container, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
                isCardInWindowShowed = false;

                changeView(beforeWindowShowed, false);
                wrapContainer.clearSizeCache();
                wrapContainer.forceLayout();
                beforeWindowShowed = null;
            });

            // Window size is remembered per document configuration, defaulting to 900 by 650.
            StimateDialogsPreferencesManager.get().setupPreferencesSupport(
                    windowView,
                    "card." + documentContext.getDocCfgId(),
                    ImmutableMap.of(
                            StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Width, 900,
                            StimateDialogsPreferences.StimateDialogsPreferencesDefaults.Height, 650));
        }

        if (beforeWindowShowed == null) {
            if (leftWidget != null) {
                container.setWestWidget(null);
            }

            VerticalLayoutContainer withToolBarContainer = new VerticalLayoutContainer();
            withToolBarContainer.add(toolBar, new VerticalLayoutContainer.VerticalLayoutData(1, 40));
            withToolBarContainer.add(container, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

            windowView.setWidget(withToolBarContainer);
            windowView.setFocusWidget(multyPanelContainer);
            windowView.show();

            isCardInWindowShowed = true;

            // Records the mode from before the window, which also marks the window as shown.
            beforeWindowShowed = viewMode;
        }
    }

    /**
     * The dialog gets the request builder, the current master id and a callback that installs the
     * returned templates.
     */
    private void showTemplatesDialog() {
        new DocumentTemplateDialog(rpcRequestBuilder, this::getSelectedMasterRecordId, this::uptateDocumentTemplates).show();
    }

    /**
     * Recomputes every action from the selection, edit state and permissions. A group record or
     * the print-form view disables everything except navigation and export, unless
     * isPfrLoginEnabled reports true. For example, a modified non-group record in grid mode gets
     * save and reject enabled and create, delete, copy and paste disabled.
     */
    private void updateActions(ActionsList actions) {
        boolean recordNotNull = recordSetControl.getSelectedItem() != null;
        boolean isGroup = recordNotNull && recordSetControl.getSelectedItem().isGroup();
        boolean isPrintFormView = viewMode == ViewMode.PrintForm;
        boolean isPfrMode = StimateClientInfo.isPfrLoginEnabled();

        if (((!isGroup && !isPrintFormView)) || isPfrMode) {
            actions.enable();

            /* Логика для кнопок, принадлежащих тулбару в основном виде (но не обязательно показанных в нем) */
            boolean isEditable = recordSetControl.isEditable() && StimateClientSecurity.hasUpdatePermission(objType);
            boolean hasModifiedRecord = recordSetControl.hasModifiedOrNewRecord();
            boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
            // Create requires an editable table, no pending edits and server permission to create.
            // When overridden, it also needs create permission on the override tool button.
            boolean canCreate = isEditable && !hasModifiedRecord && recordSetControl.getCanCreateRecords()
                    && (!isCreateButtonOverriden() || StimateClientSecurity.hasCreatePermission(Integer.toString(2808), createActionOverrideButtonId));

            actions.get("create").setEnabled(canCreate);
            actions.get(ACTION_CREATE_IN_CARD).setEnabled(canCreate);
            actions.get("delete").setEnabled(isEditable && canDelete && !hasModifiedRecord);
            actions.get("rejectChanges").setEnabled(hasModifiedRecord);
            actions.get("save").setEnabled(hasModifiedRecord && StimateClientSecurity.hasUpdatePermission(objType));
            actions.get(ACTION_SHOW_CARD_IN_WINDOW).setEnabled(recordNotNull);
            actions.get("-18").setEnabled(recordNotNull);
            // Copying documents reads create's state, so it must come after create's state is set
            // above.
            actions.get("-19").setEnabled(isEditable && !recordSetControl.getSelectedItems().isEmpty() && !hasModifiedRecord && actions.get("create").isEnabled());
            boolean copyRecordsEnabled = !hasModifiedRecord && !recordSetControl.getSelectedItems().isEmpty();
            boolean pasteRecordsEnabled = isEditable && !hasModifiedRecord && actions.get("create").isEnabled();
            recordSetControl.setCopyRecordsEnabled(copyRecordsEnabled);
            recordSetControl.setPasteRecordsEnabled(pasteRecordsEnabled);
            actions.get("copyToClipboard").setEnabled(copyRecordsEnabled);
            actions.get("pasteFromClipboard").setEnabled(pasteRecordsEnabled);

            actions.get("-19").setHint(recordSetControl.getSelectedItems().size() > 1 ? "Создать копии документов" : "Создать копию документа");

            // именно get, потому что действие присутствует не всегда
            if (actions.get(ACTION_SHOW_TEMPLATES_DIALOG) != null) {
                actions.get(ACTION_SHOW_TEMPLATES_DIALOG).setEnabled(recordNotNull);
            }
            actions.get(ACTION_GET_LINK).setEnabled(recordNotNull);

        } else {
            actions.disable();
        }

        // Navigation is set outside the branch, so it follows the selection even when the other
        // actions are disabled.
        boolean isNotFirstRecord = !recordSetControl.isFirstSelected();
        boolean isNotLastRecord = !recordSetControl.isLastSelected();
        actions.get(ACTION_SELECT_FIRST).setEnabled(recordNotNull && isNotFirstRecord);
        actions.get(ACTION_SELECT_PREV).setEnabled(recordNotNull && isNotFirstRecord);
        actions.get(ACTION_SELECT_NEXT).setEnabled(recordNotNull && isNotLastRecord);
        actions.get(ACTION_SELECT_LAST).setEnabled(recordNotNull && isNotLastRecord);
        actions.get("-17").setEnabled(recordNotNull);

        updateToolBar(actions);
        updateCardStatusButton();
    }

    /**
     * Keeps the create button consistent with the current templates. With no templates, it removes
     * the old drop-down, unbinding its shared handler and adapters, and binds the button directly
     * to create-in-card again. With templates, the button opens the template menu and stays
     * enabled, and the create item inside the menu carries the action.
     */
    private void updateCreateByTemplatesMenu() {
        if (Lists.isNullOrEmpty(documentMetadata.getTemplates())) {
            if (createDocumentButton.getMenu() != null) {
                for (Widget w : createDocumentButton.getMenu()) {
                    if (w instanceof MenuItem) {
                        ComponentHelper.removeHandler(w,
                                SelectionEvent.getType(),
                                getCreateByTemplateMenuItemSelectionHandler());
                        MenuItemAdapter mia = (MenuItemAdapter) WidgetUtils.getData(w, "adapter");
                        if (mia != null) {
                            recordSetContext.getActions().get(ACTION_CREATE_IN_CARD).unbind(mia);
                        }
                    }
                }
                createDocumentButton.setMenu(null);
                recordSetContext.getActions().get(ACTION_CREATE_IN_CARD).bind(new TextButtonAdapter(createDocumentButton));
            }
        } else {
            recordSetContext.getActions().get(ACTION_CREATE_IN_CARD).unbind();
            createDocumentButton.setEnabled(true);
            createDocumentButton.setMenu(createCreateByTemplateMenu(documentMetadata.getTemplates(), recordSetContext.getActions()));
        }

        recordSetContext.updateActions();
        toolBar.forceLayout();
    }

    /**
     * In print-form mode the form button stays enabled so another form can be chosen, and the view
     * toggle is off. Otherwise the form button needs a non-group selection, and the toggle shows
     * whether the card is active.
     */
    private void updateToolBar(ActionsList actions) {
        if (viewMode == ViewMode.PrintForm) {
            printFormButton.setEnabled(true);
            changeViewModeButton.setEnabled(false);
        } else {
            boolean enablePrintFormButton = getSelectedRecord() != null && !getSelectedRecord().isGroup();
            printFormButton.setEnabled(enablePrintFormButton);
            changeViewModeButton.setEnabled(true);
            changeViewModeButton.setValue(viewMode == ViewMode.Card);
        }

        setCommonTollBarButtonsVisible(actions, !isCardInWindowShowed);
        toolBar.forceLayout();
    }

    /**
     * Shows or hides the controls that are doubled by the window while the card is open in it. The
     * print-form button is only touched when forms exist, so without forms it stays hidden.
     */
    private void setCommonTollBarButtonsVisible(ActionsList actions, boolean visible) {
        createDocumentButton.setVisible(visible);
        actions.get("save").setVisible(visible);
        actions.get("rejectChanges").setVisible(visible);
        actions.get("delete").setVisible(visible);

        toolBar.getItemByItemId(TOOL_BAR_SEPARATOR_ID).setVisible(visible);
        actions.get(ACTION_SELECT_FIRST).setVisible(visible);
        actions.get(ACTION_SELECT_PREV).setVisible(visible);
        actions.get(ACTION_SELECT_NEXT).setVisible(visible);
        actions.get(ACTION_SELECT_LAST).setVisible(visible);

        if (visible) {
            changeViewModeButton.show();
        } else {
            changeViewModeButton.hide();
        }
        actions.get(ACTION_SHOW_DOCUMENT_SCHEME).setVisible(visible);
        actions.get(ACTION_SHOW_CARD_IN_WINDOW).setVisible(visible);
        actions.get(ACTION_GET_LINK).setVisible(visible);
        if (documentMetadata.getForms() != null && documentMetadata.getForms().length > 0) {
            printFormButton.setVisible(visible);
        }
    }

    /**
     * Stores the new template list in the metadata and rebuilds the create button's menu.
     */
    private void uptateDocumentTemplates(DocumentTemplates templates) {
        documentMetadata.setTemplates(templates.getItems());
        updateCreateByTemplatesMenu();
    }

    private boolean isCreateButtonOverriden() {
        return createActionOverrideButtonId != null;
    }

    /**
     * Shows the selected record's status on the card button by matching its Status id with the
     * metadata's states. A match sets a 25x25 icon, or none, and the state caption as tooltip.
     * With no match, only the icon changes, to the default. Without a selection, a Status value or
     * states, the button is left as it was.
     */
    private void updateCardStatusButton() {
        if (recordSetControl.getSelectedItem() != null) {
            RecordValue statusValue = recordSetControl.getSelectedItem().get("Status");
            if (statusValue != null) {
                DocumentState[] states = recordSetContext.getTableMetadata().getStates();
                if (states != null) {
                    for (DocumentState state : states) {
                        if (Objects.equals(statusValue.getId(), state.getStatus())) {
                            if (state.getImage() != null) {
                                cardStatusButton.setIcon(StimateIconsHelper.getImageResource(25, 25, Integer.parseInt(state.getImage())));
                            } else {
                                cardStatusButton.setIcon(null);
                            }
                            cardStatusButton.setToolTip(state.getCaption());
                            return;
                        }
                    }
                    cardStatusButton.setIcon(StimateIconsHelper.getImageResource(25, 25, DEFAULT_STATUS_ICON_IDX));
                }
            }
        }
    }

    /**
     * Reloads after a filter is applied. It locks the filter buttons, shows the master table and
     * disables the toolbar. Success needs no code, because the reload event handler re-enables the
     * controls; failure re-enables the filter buttons and refresh button directly.
     */
    private void onFilterApplied() {
        filtersPanel.setButtonsPanelLocked(true);
        multyPanelContainer.showView(rootHierarchyExt);
        disableToolBarControls();
        recordSetControl.reload(new AsyncCallback<RecordSetWrapper>() {
            @Override
            public void onSuccess(RecordSetWrapper result) {
            }

            @Override
            public void onFailure(Throwable caught) {
                if (filtersPanel != null) {
                    filtersPanel.setButtonsPanelLocked(false);
                }
                if (refreshButton != null) {
                    refreshButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Copies the selected cell's text. It does nothing when no cell is selected or the text is
     * empty, and shows an error hint when the browser refuses the copy.
     */
    private void copyCelltoBuffer() {
        RecordValue selectedCell = recordSetControl.getView().getSelectedCell();
        if (selectedCell == null) {
            return;
        }

        String text = selectedCell.getText();
        if (Strings.isNullOrEmpty(text)) {
            return;
        }

        if (Browser.copyToClipboard(text)) {
            Application.hints()
                    .title("Содежимое ячейки скопировано в буфер обмена")
                    .text(text)
                    .show();
        } else {
            Application.hints()
                    .type(NotificationType.Error)
                    .title("Ваш браузер не поддерживает работу с буфером обмена")
                    .show();
        }
    }

    /**
     * Sends the selected documents for export with the grid's visible columns. A column is sent
     * only when it is visible and has both column and field metadata. For example, of five columns
     * with one hidden and one lacking metadata, three are sent with header, width and field title.
     * Nothing is sent when no rows are selected.
     */
    private void printSelectedRecords() {
        List<String> selectedIds = recordSetControl.getSelectedItems().stream()
                .map(Record::getRecordId)
                .collect(Collectors.toList());
        if (selectedIds.isEmpty()) {
            return;
        }

        List<ColumnConfig<Record, ?>> columns = gridRecordSetView2.getGrid().getColumnModel().getColumns();
        List<DocumentsPrintGatewayRequest.DocumentPrintColumnInfo> printColumnConfigs = new ArrayList<>();
        for (ColumnConfig<Record, ?> columnConfig : columns) {
            if (columnConfig.isHidden()) continue;

            ColumnMetadata columnMetadata = documentMetadata.findColumnById(columnConfig.getPath());
            if (columnMetadata == null) continue;

            FieldMetadata fieldMetadata = documentMetadata.findFieldByName(columnMetadata.getFieldName());
            if (fieldMetadata == null) continue;

            printColumnConfigs.add(new DocumentsPrintGatewayRequest.DocumentPrintColumnInfo(
                    columnConfig.getHeader().asString(),
                    columnConfig.getWidth(),
                    fieldMetadata.getTitle()
            ));
        }

        DocumentsPrintGatewayRequest documentsPrintRequest = new DocumentsPrintGatewayRequest(
                documentContext.getDocCfgId(),
                selectedIds.toArray(new String[0]),
                printColumnConfigs.toArray(new DocumentsPrintGatewayRequest.DocumentPrintColumnInfo[0])
        );

        StimateAsyncCall.doCall(() -> {
            documentsRpc.printDocuments(documentsPrintRequest, new StimateAsyncResponseCallback<>());
        });
    }

    /**
     * Task run by the scheduler: it refreshes the grid keeping its state, then reports completion.
     */
    private void reloadAfterDataChangedOnServer(AsyncCallback<?> callback) {
        gridRecordSetView2.refreshWithPreserveState();
        callback.onSuccess(null);
    }

    /**
     * Joins both handler interfaces so one anonymous object can be given to addHandlers.
     */
    private interface ViewHandler extends RecordSetView2.RecordSetViewHandler, DownArrowKeydownInGridOnLastRowEvent.DownArrowKeydownInGridOnLastRowEventHandler {
    }

    /**
     * Condition that lets the queued reload run only while the user is idle in grid mode. No
     * request may be in flight, no cell or detail may be under edit, and no menu may be open. The
     * preview handler touches the inactivity predicate on user activity.
     */
    private class ReloadExecutionCondition implements Supplier<Boolean> {
        private InactivityPredicate inactivityPredicate = new InactivityPredicate(5000);
        private final Event.NativePreviewHandler previewHandler;
        private HandlerRegistration previewRegistration;

        ReloadExecutionCondition() {
            previewHandler = new Event.NativePreviewHandler() {
                @Override
                public void onPreviewNativeEvent(Event.NativePreviewEvent event) {

                    // Before the metadata has loaded there is nothing to watch.
                    if (multyPanelContainer == null) {
                        return;
                    }

                    switch (event.getTypeInt()) {
                        case Event.ONMOUSEMOVE: // перемещение мыши
                        case Event.ONMOUSEOUT: // перемещение мыши за пределы диалога
                        case Event.ONMOUSEOVER: // перемещение мыши для захода на диалог
                            // Mouse movement alone does not count as activity.
                            return;
                        default:
                            // Any keyboard event counts as activity wherever it happens.
                            if ((event.getTypeInt() & (Event.ONKEYDOWN | Event.ONKEYPRESS | Event.ONKEYUP)) != 0) {
                                touch();
                                break;
                            }
                            // Other events, such as clicks, count only when their target is inside
                            // the master-detail area.
                            EventTarget target = event.getNativeEvent().getEventTarget();
                            if (!multyPanelContainer.getElement().isOrHasChild((Node) target.cast())) { //Проверяем что не еще одно окно
                                return;
                            }
                            touch();
                    }
                }
            };
        }

        /**
         * Both methods can be called repeatedly; at most one preview handler is registered.
         */
        void register() {
            if (previewRegistration == null) {
                previewRegistration = Event.addNativePreviewHandler(previewHandler);
            }
        }

        void unregister() {
            if (previewRegistration != null) {
                previewRegistration.removeHandler();
                previewRegistration = null;
            }
        }

        void touch() {
            inactivityPredicate.touch();
        }

        /**
         * Checked by the scheduler. Each test below vetoes the reload, and true is returned only
         * when all pass. It dereferences rootHierarchyExt and gridRecordSetView2, so it assumes
         * the metadata has loaded.
         */
        @Override
        public Boolean get() {
            if (!inactivityPredicate.get()) {
                return false;
            }
            if (getViewMode() != ViewMode.Grid) {
                return false;
            }
            if (RpcStats.get().getActiveRequests() != 0 || RestStats.get().getActiveRequests() != 0) {
                return false;
            }
            if (StimateAsyncCallsStats.get().getNotFinishedCalls() != 0) {
                return false;
            }

            if (gridRecordSetView2.isEditing()) {
                return false; // ячейка редактируется
            }

            if (!isDetailsReadyToReload(rootHierarchyExt.getChildren())) {
                return false; // пользователь редактирует подчиненную таблицу
            }

            Menu contextMenu = recordSetContext.getMenu();
            if (contextMenu != null && contextMenu.isVisible()) {
                return false; // открыто контекстное меню
            }

            if (hasOpenedMenu(toolBar)) {
                return false;
            }

            MenuToolBarSite mainMenuSite = (MenuToolBarSite) Application.getWorkspace().getSite(Workspace.Sites.MainMenu.name());
            if (hasOpenedMenu(mainMenuSite.getMenuBar()) || hasOpenedMenu(mainMenuSite.getToolBar())) {
                return false;
            }

            return true;
        }

        /**
         * Walks the detail tree depth first and fails as soon as any detail view says it is not
         * ready; a null list counts as ready.
         */
        private boolean isDetailsReadyToReload(List<BaseTableMetadataHierarchyItem> details) {
            if (details == null) {
                return true;
            }

            for (BaseTableMetadataHierarchyItem detail : details) {
                if (detail.getViewNormal() instanceof DetailView) {
                    DetailView detailView = (DetailView) detail.getViewNormal();

                    if (!detailView.isReadyToReload()) {
                        return false;
                    }
                }

                if (!isDetailsReadyToReload(detail.getChildren())) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Looks only at direct children, and finds a menu open when a button or menu bar item has
         * a visible menu.
         */
        private boolean hasOpenedMenu(HasWidgets container) {
            for (Widget widget : container) {
                if (widget instanceof CellButtonBase) {
                    CellButtonBase<?> button = (CellButtonBase<?>) widget;
                    if (button.getMenu() != null && button.getMenu().isVisible()) {
                        return true;
                    }
                } else if (widget instanceof MenuBarItem) {
                    MenuBarItem menuItem = (MenuBarItem) widget;
                    if (menuItem.getMenu() != null && menuItem.getMenu().isVisible()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Handles a choice in either state menu. The selection is captured first. Unsaved edits are
     * saved before the status change, and the change runs only after a successful save. With
     * nothing selected, it does nothing.
     */
    private final class ChangeStatusMenuItemSelectionHandler implements SelectionHandler<Item> {
        @Override
        public void onSelection(final SelectionEvent<Item> event) {
            final List<Record> selectedRecords = getSelectedRecords();
            if (selectedRecords.isEmpty()) {
                return;
            }

            if (recordSetControl.hasModifiedOrNewRecord()) {
                recordSetControl.saveRecordWithCallback(new ClientAsyncCallback<Void>(DocumentsView.this) {
                    @Override
                    protected void success(Void result) {
                        changeStatus(event.getSelectedItem(), selectedRecords);
                    }
                });
            } else {
                changeStatus(event.getSelectedItem(), selectedRecords);
            }
        }

        /**
         * Sends the chosen status for all captured records in one call. Those records are
         * refreshed whether the call succeeds or fails, so the grid shows what the server actually
         * stored.
         */
        private void changeStatus(Item selectedStatusMenuItem, List<Record> selectedRecords) {
            final String newState = (String) selectedStatusMenuItem.getData(DOCUMENT_STATE_DATA_KEY);
            final String[] documentIds = Lists.map(selectedRecords, record -> record.getRecordId()).toArray(new String[0]);
            StimateAsyncCall.doCall(() -> {
                documentsRpc.changeDocumentsState(sectionId, objType, documentIds, newState, new StimateAsyncResponseCallback<String>() {
                    @Override
                    protected void onAny(StimateAsyncResponse<String> result, Throwable caught) {
                        recordSetControl.refresh(documentIds);
                    }
                });
            });
        }
    }
}
