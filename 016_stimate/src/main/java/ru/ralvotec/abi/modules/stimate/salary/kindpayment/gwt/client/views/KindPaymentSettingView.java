/*
 * Builds the kind-of-payment settings screen, with a grid of records in the center and a
 * collapsible right panel of tabs that show details of the selected record. The grid is created
 * asynchronously once table metadata arrives from KindPaymentRpc; until then a masked placeholder
 * fills the center and recordSetControl stays null. A selection change stores the active id in
 * gridContext and reloads the visible tab, and switching tabs loads the new tab with the current
 * selection. Whether ShortName is empty and the sign of the record id decide icons, whether Code
 * can be edited, and which actions are enabled.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.editor.client.Editor;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiTabPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;
import ru.ralvotec.abi.gateway.salary.model.StateBoxTreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc.KindPaymentRpc;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets.KindPaymentLinkGrid;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets.KindPaymentPropertiesGrid;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets.KindPaymentSearch;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets.RelationTreeRpcImpl;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets.StateBoxTree;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.AbiContentTabPanelAppearance;

public class KindPaymentSettingView extends AbiBorderLayoutContainer {

    /**
     * Key that ties the restore action together across the actions list, the context menu and
     * updateActions.
     */
    private static final String RESTORE_RECORD_ACTION = "restoreRecordAction";
    /**
     * Icon keys returned by the external icon provider: LOCK_IMAGE marks records with negative
     * ids, and CLIP_IMAGE marks records whose ShortName is not empty.
     */
    private static final String LOCK_IMAGE = "3";
    private static final String CLIP_IMAGE = "2";
    private static final TreeItemProperties treeItemProperties = GWT.create(TreeItemProperties.class);

    private AbiTabPanel tabPanel;
    /**
     * Holds the section id, the object type and the active record id; the metadata request, the
     * request builder, the relation tree and selection handling all share it.
     */
    private StimateRuntimeContext gridContext;
    /**
     * This field and the three below are assigned only in the createGrid callback, so they are
     * null until metadata arrives; the tab handler checks recordSetControl for that reason.
     */
    private RpcRequestBuilder requestBuilder;
    private RecordSetContext<RefBookMetadata> context;
    private RecordSetControl recordSetControl;
    private GridRecordSetView2 gridRecordSetView;

    public KindPaymentSettingView(Section section) {
        // The object type is fixed for this screen; the section comes from the caller.
        gridContext = new StimateRuntimeContext(section.getId(), String.valueOf(2380));
        // Placeholder masked with a loading text; createGrid later replaces it with the grid.
        VerticalLayoutContainer fakeCW = new VerticalLayoutContainer();
        Mask.mask(fakeCW, "Загрузка...");
        setCenterWidget(fakeCW);
        // The right panel is set before the grid request is sent, so its tabs appear while the
        // grid is still loading.
        setEastWidget(createRightPanel(), createRigthPanelBorderLayoutData());
        createGrid();
    }

    /**
     * Builds the one custom action, which restores the selected record: it sends RestorePayType
     * with the record id, then has recordSetControl run it and refresh that record through a
     * refresh request built from the record's id and index.
     */
    private ActionsList createActions() {
        return ActionsBuilder.create()
            .action(RESTORE_RECORD_ACTION, () -> {
                Record active = recordSetControl.getSelectedItem();
                RpcRequest restoreRequest = new RpcRequest("paytypes", "RestorePayType")
                    .addParameter("ID", active.getRecordId());
                recordSetControl.executeAndRefresh(
                    "Восстановление записи",
                    restoreRequest,
                    requestBuilder.creareRefreshRecordRequest(recordSetControl.getStimateLoader().getRecordId(active), active.getIndex())
                );
            }).hint("Восстановить из конфигурации")
            .buildActionsList();
    }

    /**
     * Requests table metadata for the section and object type. The callback then wires the
     * record-set pieces in dependency order: context, request builder, control, actions and menu,
     * and finally the view that replaces the placeholder.
     */
    private void createGrid() {
        KindPaymentRpc.Async.getTableMetadata(gridContext.getObjType(), gridContext.getSectionId(),
            new ClientAsyncCallback<RefBookMetadata>() {
                @Override
                protected void success(RefBookMetadata result) {
                    context = new RecordSetContext(result);
                    context.setRestoreSelectionById(false);
                    context.setAddIdToSaveRequest(true);
                    context.setExternalIconProvider(
                        (Record record) -> {
                            // Example: id "-7" gives LOCK_IMAGE, and id "12" with ShortName "A"
                            // gives CLIP_IMAGE. Id "12" with an empty ShortName gives no icon, and
                            // an id that fails to parse counts as 0, so only ShortName decides.
                            int recordId = 0;
                            try {
                                recordId = Integer.parseInt(record.getRecordId());
                            } catch (Exception ex) {
                                // non-numeric id is treated as 0
                            }
                            String image = recordId < 0 ? LOCK_IMAGE
                                : isShortNameEmpty(record) ? null
                                    : CLIP_IMAGE;
                            return image == null ? null : new String[]{image};
                        }
                    );
                    // Code is editable only while ShortName is empty, with the field name matched
                    // case-insensitively; every other column uses the grid's default rule.
                    context.setEditCellChecker((Record record, ColumnMetadata columnMetadata) -> {
                        if ("Code".equalsIgnoreCase(columnMetadata.getFieldName()))
                            return isShortNameEmpty(record);
                        return RecordSetGrid.DEFAULT_EDIT_CELL_CHECKER.isEditable(record, columnMetadata);
                    });
                    // Adds SectionID and ObjType to the common parameters of requests built for
                    // the paytypes HandleTable handler.
                    requestBuilder = new RpcRequestBuilder("paytypes", "HandleTable") {
                        @Override
                        protected RpcRequest addCommonParameters(RpcRequest request) {
                            return super.addCommonParameters(request)
                                .addParameter("SectionID", gridContext.getSectionId())
                                .addParameter("ObjType", gridContext.getObjType());
                        }
                    };
                    recordSetControl = new RecordSetControl(requestBuilder, context) {
                        @Override
                        public boolean canDeleteRecords(List<Record> records) {
                            for (Record r : records)
                                if (!isShortNameEmpty(r)) return false;
                            return true;
                        }
                    };
                    // Actions must be set before createMenu runs, because it reads them back from
                    // the context.
                    context.setActions(createActions());
                    // Enabling and disabling of actions is handed to updateActions.
                    context.setActionsUpdater((ActionsList actions) -> updateActions(actions));
                    context.setMenu(createMenu(context.getActions()));
                    recordSetControl.addSelectionChangedHandler(
                        e -> onSelectionChanged(recordSetControl.getSelectedItem())
                    );
                    new RecordSetGridViewActionsSupport(recordSetControl);
                    gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), context, new RecordSetGridColumnConfigsFactory());
                    gridRecordSetView.setBorders(true);
                    gridRecordSetView.setSingleSelectionMode();
                    // The view is attached to the control before it becomes the center widget;
                    // forceLayout then lays out the replaced center.
                    recordSetControl.setView(gridRecordSetView);
                    setCenterWidget(gridRecordSetView, new MarginData(0, 0, 1, 0));
                    forceLayout();
                    recordSetControl.selectById(null);
                }
            });
    }

    /**
     * Picking a search result selects the matching record in the grid by its id.
     */
    private KindPaymentSearch createKindPaymentSearch() {
        return new KindPaymentSearch(
            result -> recordSetControl.selectById(result.getId())
        );
    }

    private KindPaymentLinkGrid createLinkGrid() {
        return new KindPaymentLinkGrid();
    }

    private StateBoxTree createLinkTree() {
        // Tree items are keyed by their id and labelled by their text through the generated
        // accessors.
        return new StateBoxTree(new TreeStore<>(treeItemProperties.key()), treeItemProperties.text(),
            new RelationTreeRpcImpl(gridContext.getSectionId(), gridContext.getObjType())) {
            // Passes the master record's Code to the RPC implementation before loading, and sets
            // it to null when no record is selected.
            @Override
            public void loadData(Record masterRecord) {
                ((RelationTreeRpcImpl) getStateBoxTreeRpc()).setMasterRecordCode(masterRecord != null ? masterRecord.getId("Code") : null);
                // With no record selected nothing is asked of the server.
                if (masterRecord != null)
                    super.loadData(masterRecord);
            }
        };
    }

    /**
     * Adds the restore action to the menu built from the actions list.
     */
    private Menu createMenu(ActionsList actions) {
        return UI.menu(actions)
            .action(RESTORE_RECORD_ACTION)
            .build();
    }

    private KindPaymentPropertiesGrid createPropertyGrid() {
        return new KindPaymentPropertiesGrid();
    }

    /**
     * Builds the four-tab right panel and wraps it in a collapsible content panel without borders.
     */
    private AbiContentPanel createRightPanel() {
        tabPanel = new AbiTabPanel(GWT.create(AbiContentTabPanelAppearance.class));
        tabPanel.setBorders(false);
        tabPanel.add(createPropertyGrid(), new TabItemConfig("Параметры", false));
        tabPanel.add(createLinkTree(), new TabItemConfig("Зависимости", false));
        tabPanel.add(createKindPaymentSearch(), new TabItemConfig("Поиск", false));
        tabPanel.add(createLinkGrid(), new TabItemConfig("Связи", false));
        // Before a tab is shown, a DetailView tab is loaded with the current selection, which may
        // be null; nothing is loaded while the grid is not yet built.
        tabPanel.addBeforeSelectionHandler(bse -> {
            Widget si = bse.getItem();
            if (si instanceof DetailView && recordSetControl != null)
                ((DetailView) si).loadData(recordSetControl.getSelectedItem());
        });
        AbiContentPanel panel = new AbiContentPanel();
        panel.setCollapsible(true);
        panel.setBorders(false);
        panel.setBodyBorder(false);
        panel.add(tabPanel);
        return panel;
    }

    private BorderLayoutContainer.BorderLayoutData createRigthPanelBorderLayoutData() {
        // The right panel starts 300 px wide and can be dragged between 100 and 600 px or
        // collapsed to a mini bar; the 5 px left margin separates it from the grid.
        BorderLayoutContainer.BorderLayoutData rightPanelBLD = new BorderLayoutContainer.BorderLayoutData(300);
        rightPanelBLD.setCollapsible(true);
        rightPanelBLD.setSplit(true);
        rightPanelBLD.setMaxSize(600);
        rightPanelBLD.setMinSize(100);
        rightPanelBLD.setCollapseMini(true);
        rightPanelBLD.setMargins(new Margins(0, 0, 0, 5));
        return rightPanelBLD;
    }

    /**
     * Null and empty ShortName are treated alike; this test drives icons, Code editability,
     * deletion and restore.
     */
    private boolean isShortNameEmpty(Record record) {
        return Strings.isNullOrEmpty(record.getText("ShortName"));
    }

    private void onSelectionChanged(Record selected) {
        // The active id is cleared to null when nothing is selected, and then the visible tab
        // reloads for the same record.
        gridContext.setActiveId(selected != null ? selected.getRecordId() : null);
        updateActiveTab(selected);
    }

    private void updateActions(ActionsList actions) {
        Record active = recordSetControl.getSelectedItem();
        boolean notNull = active != null;
        boolean modified = recordSetControl.hasModifiedOrNewRecord();
        // Restore needs a selected record with a positive numeric id and a non-empty ShortName,
        // and a non-numeric id parses to -1. Example: id "15" with ShortName "B" enables it, while
        // id "-3" or "x" does not.
        boolean canRestore = notNull && Util.parseInt(active.getRecordId(), -1) > 0 && !isShortNameEmpty(active);
        boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
        actions.get(RESTORE_RECORD_ACTION).setEnabled(canRestore);
        // While any record is modified or new, create and delete are disabled, and save and reject
        // are enabled only if a record is selected.
        actions.get("create").setEnabled(!modified);
        actions.get("delete").setEnabled(!modified && canDelete);
        actions.get("save").setEnabled(modified && notNull);
        actions.get("rejectChanges").setEnabled(modified && notNull);
    }

    /**
     * Only the visible tab is reloaded; other DetailView tabs catch up when they are selected,
     * through the tab handler.
     */
    private void updateActiveTab(Record master) {
        Widget aw = tabPanel.getActiveWidget();
        if (aw instanceof DetailView)
            ((DetailView) aw).loadData(master);
    }

    /**
     * Accessors generated by GWT for StateBoxTreeItem, bound to its id and text properties.
     */
    interface TreeItemProperties extends PropertyAccess<StateBoxTreeItem> {
        @Editor.Path("id")
        public ModelKeyProvider<StateBoxTreeItem> key();

        @Editor.Path("text")
        public ValueProvider<StateBoxTreeItem, String> text();
    }
}
