/*
 * Presents the recycle bin as a grid of deleted objects, with a collapsible filter panel on the
 * west side and actions to restore or preview entries. The constructor wires together a record-set
 * context, a control that builds "recycle"/"HandleTable" requests, and a grid view. It then gives
 * the filter panel the control's reload, so applying criteria reloads the grid with them. Restore
 * and preview call RecycleRest with the section id and record ids: restore reloads the grid on
 * success, and preview opens a modal DocumentsDialog. Enabled states of the actions are recomputed
 * in updateActions from the control's editing and selection state.
 */
package ru.ralvotec.abi.modules.stimate.recycle.gwt.client.view;

import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.recycle.model.RecycleMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.SimpleStatusBarBinding;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;
import ru.ralvotec.abi.modules.stimate.recycle.gwt.client.view.widgets.RecycleFilterPanel;
import ru.ralvotec.abi.modules.stimate.recycle.rest.RecycleRest;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

public class RecycleView extends AbiBorderLayoutContainer implements IsComponent.IsActivationAware {
    /**
     * These action keys, along with the literal keys used in createActions, are the names that
     * createMenu and updateActions look actions up by, so they must match exactly.
     */
    private static final String ACTION_RESTORE = "restore";
    private static final String ACTION_PREVIEW = "review";

    private final RecordSetContext<SimpleTableMetadata> recordSetContext;
    private final RecordSetControl recordSetControl;
    private final GridRecordSetView2 gridRecordSetView;
    private final SimpleStatusBarBinding statusBarBinding;
    private final RecycleFilterPanel filterPanel;

    private final Section section;

    /**
     * Modal dialog that shows the deleted object through a DocumentsView, with that object
     * preselected and the filter hidden.
     */
    private static class DocumentsDialog extends Dialog {
        DocumentsDialog(RecycleMetadata m) {
            setHeadingText(m.getTitle());
            setModal(true);
            setWidth(900);
            // The height is capped by the page: a 600 px root panel gives 600, while a 1000 px
            // root panel gives 700.
            setHeight(Math.min(700, RootPanel.get().getOffsetHeight()));
            setMinWidth(800);
            setMinHeight(400);
            setMaximizable(true);
            setOnEsc(true);
            setHideOnButtonClick(true);
            setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);

            // A plane-view value of exactly "1" selects card mode; any other value, including
            // null, selects grid mode.
            DocumentsView documentsView = new DocumentsView(
                    new DocumentViewSettingsBuilder()
                            .objType(m.getObjType())
                            .sectionId(m.getPageId())
                            .select(m.getId())
                            .viewMode("1".equals(m.getPlaneView()) ? DocumentViewSettingsBuilder.ViewMode.Card : DocumentViewSettingsBuilder.ViewMode.Grid)
                            .showFilter(false)
                            .build()
            );
            // The documents view is activated before it is set as the dialog's widget.
            documentsView.onActivated();
            setWidget(documentsView);
        }
    }

    public RecycleView(Section section, String siteItemId) {
        this.section = section;

        // The status bar binding is created first, so it already exists when the control
        // subscribes it to status updates further down.
        this.statusBarBinding = new SimpleStatusBarBinding(ServicesRegistry.get(StatusBarService.class).getSiteItemGroup(siteItemId));

        this.recordSetContext = new RecordSetContext<>(createTableMetadata());
        // Actions must be set before the menu, because createMenu reads them back from the
        // context.
        recordSetContext.setActions(createActions());
        recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
        recordSetContext.setActionsUpdater(this::updateActions);

        // Each grid request is sent to the "recycle" module with the "HandleTable" token.
        RpcRequestBuilder requestBuilder = new RpcRequestBuilder("recycle", "HandleTable") {
            @Override
            protected RpcRequest addCommonParameters(RpcRequest request) {
                RpcRequest params = super.addCommonParameters(request);

                // filterPanel is assigned only after the control and grid are built, so a request
                // built before then carries no filter.
                if (filterPanel != null) {
                    Map<String, String> searchCriteria = filterPanel.getSearchCriteria();
                    if (searchCriteria != null && !searchCriteria.isEmpty()) {
                        // Example: the criteria {StartDate: d1, UserName: u} add Filter=1,
                        // StartDate=d1 and UserName=u; empty or null criteria add no Filter flag
                        // at all.
                        params.addParameter("Filter", 1);

                        for (Map.Entry<String, String> searchEntry : searchCriteria.entrySet()) {
                            params.addParameter(searchEntry.getKey(), searchEntry.getValue());
                        }
                    }
                }
                return params;
            }
        };

        this.recordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
        this.gridRecordSetView = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext, new RecordSetGridColumnConfigsFactory());
        this.gridRecordSetView.setBorders(true);
        this.gridRecordSetView.setIconsColumnVisible(false);
        this.recordSetControl.setView(gridRecordSetView);
        this.recordSetControl.addUpdateStatusBarEventHandler(statusBarBinding);
        // No record id is given, so nothing is preselected in the grid.
        this.recordSetControl.selectById(null);

        // Applying the panel's criteria calls back into recordSetControl.reload, which rebuilds
        // the request with the new criteria.
        filterPanel = new RecycleFilterPanel(createFilterParams(), recordSetControl::reload);
        filterPanel.setHeaderVisible(false);

        setCenterWidget(gridRecordSetView.asWidget());
        setWestWidget(filterPanel, createWestWidgetBorderLayoutData());

        // Called last, once the grid and the panel are both placed, so the first filter
        // application runs against a fully built view.
        filterPanel.applyFilter();
    }



    /**
     * Four filter fields: a start/end date pair with date pickers, and two combo boxes for object
     * type and user, all editable.
     */
    private static ParamMetadata[] createFilterParams() {
        return new ParamMetadata[] {
                // даты/период
                new StimateFieldMetadataBuilder()
                        .id("StartDate")
                        .fieldName("StartDate")
                        .header("Начало")
                        .dataType(4)
                        .editStyle(EditStyle.datePicker)
                        .editable(true)
                        .asParamMetadata(),
                new StimateFieldMetadataBuilder()
                        .id("EndDate")
                        .fieldName("EndDate")
                        .header("Конец")
                        .dataType(4)
                        .editStyle(EditStyle.datePicker)
                        .editable(true)
                        .asParamMetadata(),

                // вид объекта
                new StimateFieldMetadataBuilder()
                        .id("ObjType")
                        .fieldName("ObjType")
                        .header("Вид объекта")
                        .dataType(15)
                        .editStyle(EditStyle.comboBox)
                        .editable(true)
                        .asParamMetadata(),

                // пользователь
                new StimateFieldMetadataBuilder()
                        .id("UserName")
                        .fieldName("UserName")
                        .header("Пользователь")
                        .dataType(15)
                        .editStyle(EditStyle.comboBox)
                        .editable(true)
                        .asParamMetadata(),
        };
    }

    /**
     * Describes the four grid columns and the fields the grid requests; each column's field name
     * matches an entry of setFields in the same order.
     */
    private static SimpleTableMetadata createTableMetadata() {
        final GridMetadata gm = new GridMetadata();
        gm.setColumns(new ColumnMetadata[]{
                new StimateFieldMetadataBuilder()
                        .id("1")
                        .fieldName("ID")
                        .header("ID")
                        .dataType(1)
                        .sortable(true)
                        .width(120).asColumnMetadata(),

                new StimateFieldMetadataBuilder()
                        .id("2")
                        .fieldName("Title")
                        .header("Название документа")
                        .dataType(1)
                        .sortable(true)
                        .filterable(true)
                        .width(120).asColumnMetadata(),

                new StimateFieldMetadataBuilder()
                        .id("3")
                        .fieldName("UserID")
                        .header("Пользователь")
                        .dataType(1)
                        .sortable(true)
                        .filterable(true)
                        .width(120).asColumnMetadata(),

                new StimateFieldMetadataBuilder()
                        .id("4")
                        .fieldName("DropTime")
                        .header("Время удаления")
                        .dataType(13)
                        .sortable(true)
                        .filterable(true)
                        .width(100).asColumnMetadata(),
        });

        final SimpleTableMetadata stm = new SimpleTableMetadata();
        stm.setFields("ID", "Title", "UserID", "DropTime");
        stm.setGrid(gm);
        // The object type "recycle" is attached to the table metadata the context is built from.
        stm.setObjType("recycle");
        return stm;
    }


    /**
     * The status bar binding is enabled only while this view is active and is turned off again on
     * deactivation.
     */
    @Override
    public void onActivated(SiteHost siteHost) {
        statusBarBinding.setEnabled(true);
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {
        statusBarBinding.setEnabled(false);
    }

    /**
     * The lambdas read recordSetControl only when an action fires, which is after the constructor
     * has assigned it.
     */
    private ActionsList createActions() {
        ActionsList actions = ActionsBuilder.create()
                .action(ACTION_RESTORE, this::restoreRecords)
                .hint("Восстановить объект")
                .hotkey("Ctrl+R")

                .action(ACTION_PREVIEW, this::showPreview)
                .hint("Показать объект")

                .action("create", (Runnable) () -> recordSetControl.createRecord())
                .hint("Новая запись")
                .icon(CommonResources.$.actionCreate())
                .hotkey("Insert")

                // recordSetControl is not yet assigned here, so it is read when the action runs
                .action("delete", (Runnable) () -> recordSetControl.deleteRecords())
                .hint("Удалить")
                .icon(DefaultResources.INSTANCE.remove())
                .hotkey("Ctrl+Del")


                .action("copyToClipboard", (ActionCommand) ctx -> recordSetControl.copyToClipboard(ctx))
                .hint("Копировать в буфер")
                .hotkey("Ctrl+C")
                .allowHotKeyEventPropagation()

                .action("pasteFromClipboard", () -> recordSetControl.pasteRecords())
                .hint("Вставить из буфера [Crtl+V]")

                .buildActionsList();

        // The create action stays disabled whatever updateActions computes; paste is tied to its
        // enabled state.
        actions.get("create").setPermanentDisabled();

        return actions;
    }

    /**
     * Restore and preview come first, then the clipboard pair, then create and delete, with
     * separators between the groups.
     */
    private AbiMenu createMenu(ActionsList actions) {
        final AbiMenu menu = new AbiMenu();

        actions.get(ACTION_RESTORE).addTo(menu);
        actions.get(ACTION_PREVIEW).addTo(menu);
        menu.add(new SeparatorMenuItem());
        actions.get("copyToClipboard").addTo(menu);
        actions.get("pasteFromClipboard").addTo(menu);
        menu.add(new SeparatorMenuItem());
        actions.get("create").addTo(menu);
        actions.get("delete").addTo(menu);

        return menu;
    }

    /**
     * Example: an editable set with one deletable row selected and no unsaved edits enables delete
     * and copy; any modified or new record disables delete, copy and paste.
     */
    private void updateActions(ActionsList actions) {
        final boolean isEditable = recordSetControl.isEditable();
        final boolean hasModifiedRecord = recordSetControl.hasModifiedOrNewRecord();
        final boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());

        actions.get("delete").setEnabled(isEditable && canDelete && !hasModifiedRecord);

        final boolean copyRecordsEnabled = !hasModifiedRecord && !recordSetControl.getSelectedItems().isEmpty();
        final boolean pasteRecordsEnabled = isEditable && !hasModifiedRecord && actions.get("create").isEnabled();
        // The same flags are pushed to the control and to the actions, so the clipboard handling
        // in the control and the menu entries stay in step.
        recordSetControl.setCopyRecordsEnabled(copyRecordsEnabled);
        recordSetControl.setPasteRecordsEnabled(pasteRecordsEnabled);
        actions.get("copyToClipboard").setEnabled(copyRecordsEnabled);
        actions.get("pasteFromClipboard").setEnabled(pasteRecordsEnabled);
    }

    private void showPreview() {
        // Nothing happens without an active record; only that single record is previewed, even
        // when several rows are selected.
        if (recordSetContext.getActiveRecord() == null) {
            return;
        }
        // The view stays masked during the metadata request, and the dialog is created only when
        // the request succeeds.
        RecycleRest.$.getRecycleMetadata(section.getId(), recordSetContext.getActiveRecord().getRecordId())
                .mask(this)
                .success(m -> new DocumentsDialog(m).show());
    }

    private void restoreRecords() {
        // Ids are gathered from every selected record; with nothing selected, the list is empty
        // and is still sent.
        List<String> recordIds = recordSetContext.getSelectedRecords().stream()
                .map(Record::getRecordId)
                .collect(Collectors.toList());
        RecycleRest.$.restoreRecords(section.getId(), recordIds)
                .mask(this)
                .success(m -> recordSetControl.reload());
    }

    private BorderLayoutContainer.BorderLayoutData createWestWidgetBorderLayoutData() {
        // The west panel starts 310 px wide, can be dragged between 100 and 400 px, and collapses
        // to a mini bar; the 5 px right margin separates it from the grid.
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(310);
        bld.setCollapsible(true);
        bld.setMaxSize(400);
        bld.setMinSize(100);
        bld.setSplit(true);
        bld.setMargins(new Margins(0, 5, 0, 0));
        bld.setCollapseMini(true);
        return bld;
    }

}
