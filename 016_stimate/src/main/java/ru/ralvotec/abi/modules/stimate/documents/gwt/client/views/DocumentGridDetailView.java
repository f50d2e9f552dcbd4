/*
 * Shows a document's detail rows as an editable grid tied to a master record, and builds that grid
 * either at once from the given metadata or on the first loadData, after fetching the metadata
 * from DocumentsService. createGrid wires one RecordSetContext, RecordSetControl, request builder,
 * action list, context menu and GridRecordSetView2 together, and the other methods then go through
 * that control. masterRecord is shared state: loadData sets it, and the request builder reads it
 * each time a request is built, so server calls carry the current parent. selectAfterAttach holds
 * one record id to select, and it is cleared as soon as it is used.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views;

import com.allen_sauer.gwt.log.client.Log;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.common.gwt.client.widgets.form.AbiFilesUploader;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.document.model.DocumentContextMenuStatus;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.document.model.MenuItemStatus;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncCall;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.DocumentColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateToolsBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.HasObjType;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.complexview.RecordSetInjectDataSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions.DefaultActionsSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions.SumByFieldActionSupport;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.events.DetailLoadedEvent;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources.DocumentFilterPanelImages;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateClientSecurity;
import ru.ralvotec.common.gwt.client.html5.Files;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.shared.util.Lists;

public class DocumentGridDetailView extends CompositeLayout implements DetailView, HasObjType, SelectableView.IsSelectableView,
        RecordSetInjectDataSupport, DetailLoadedEvent.HasDetailLoadedEventHandler<DocumentGridDetailView>
{
    /**
     * Also decides autoSave, which createGrid sets to the opposite value, so exactly one of
     * auto-save and auto-commit is on.
     */
    private final boolean autoCommit;
    private final VerticalLayoutContainer container;

    /**
     * Set by createGrid and read later by the menu loader for the object type and caption.
     */
    private DocumentDetailMetadata metadata;
    /**
     * Null until createGrid runs, so getCaption, getMetadata and getDocumentDetailMetadata need
     * the grid to exist.
     */
    private RecordSetContext<DocumentDetailMetadata> recordSetContext;
    /**
     * Null until createGrid runs; the lazy path in loadData checks it to see whether the grid has
     * been built yet.
     */
    private RecordSetControl recordSetControl;
    private GridRecordSetView2 gridRecordSetView2;

    private final DocumentContext documentContext;
    private RecordSetContext.MasterHandler masterHandler;

    /**
     * Record id from a dialog's "DocId" to select once the grid exists; it is used once and then
     * set back to null.
     */
    protected String selectAfterAttach;
    /**
     * Current master row; a null value is sent to the server as parent id "0".
     */
    private Record masterRecord;
    /**
     * When true, the next loadData call only resets this flag and loads nothing.
     */
    private boolean parentReloading;
    private boolean editable = true;
    private SelectableViewGridCard selectableView;
    /**
     * Makes sure DetailLoadedEvent fires only once, whichever path builds the grid.
     */
    private boolean detailLoadedEventFired;
    /**
     * Starts true so the first load happens; loadData clears it only when an existing grid was
     * loaded, and markDirty sets it again.
     */
    private boolean dirty = true;
    private DocumentsViewPreferences preferences;

    /**
     * пункт меню, на котором отображается диалог суммирования
     */
    private MenuItem sumByFieldMenuItem;

    public DocumentGridDetailView(DocumentDetailMetadata metadata, DocumentContext documentContext, RecordSetContext.MasterHandler masterHandler, boolean autoCommit)
    {
        this.documentContext = documentContext;
        this.masterHandler = masterHandler;
        this.autoCommit = autoCommit;

        // Preferences are loaded before createGrid, because createGrid preprocesses the metadata
        // and binds the grid through them.
        preferences = new DocumentsViewPreferences(null, documentContext);
        preferences.load();

        container = new VerticalLayoutContainer();
        // With null metadata no grid is made here; loadData fetches the metadata and builds it on
        // the first call.
        if (metadata != null) {
            createGrid(metadata);
        }
        initWidget(container);
    }

    @Override
    public void addChangeAndSave(Record record, ColumnMetadata columnMetadata, RecordValue value)
    {
        // Like the other pass-through methods, this needs the grid to have been built, since
        // recordSetControl is null before that.
        recordSetControl.addChangeAndSave(record, columnMetadata, value);
    }

    @Override
    public HandlerRegistration addDetailLoadedEventHandler(DetailLoadedEvent.DetailLoadedEventHandler<DocumentGridDetailView> handler)
    {
        return addHandler(handler, DetailLoadedEvent.TYPE);
    }

    @Override
    public void clearData()
    {
        // The next loadData then sees no previous master, so it runs a full reload rather than a
        // refresh.
        masterRecord = null;
        parentReloading = false;
        if (recordSetControl != null) {
            recordSetControl.clearData();
        }
    }

    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata)
    {
        // Kept in a field, so createGrid or the next loadData can select this record whenever the
        // grid is ready.
        selectAfterAttach = dialogMetadata.asString("DocId");
        selectableView = new SelectableViewGridCard()
        {

            @Override
            public Widget asWidget()
            {
                return DocumentGridDetailView.this.asWidget();
            }
        };
        // If the grid does not exist yet, createGrid binds the selection support when it builds
        // the control.
        if (recordSetControl != null) {
            selectableView.setMainHasSupportSelection(recordSetControl);
        }
        return selectableView;
    }

    public String getCaption()
    {
        return recordSetContext.getTableMetadata().getCaption();
    }

    @Override
    public ColumnMetadata getColumnMetadataWithEditorConfig(String fieldname)
    {
        return recordSetControl.getColumnMetadataWithEditorConfig(fieldname);
    }

    public DocumentDetailMetadata getDocumentDetailMetadata()
    {
        return recordSetContext.getTableMetadata();
    }

    public DocumentDetailMetadata getMetadata()
    {
        return recordSetContext.getTableMetadata();
    }

    @Override
    public String getObjType()
    {
        return documentContext.getDocCfgId();
    }

    public RecordSetContext<DocumentDetailMetadata> getRecordSetContext()
    {
        return recordSetContext;
    }

    public RecordSetControl getRecordSetControl()
    {
        return recordSetControl;
    }

    @Override
    public Record getSelectedItem()
    {
        return recordSetControl.getSelectedItem();
    }

    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    @Override
    public boolean isEditable()
    {
        return editable;
    }

    @Override
    public void loadData(Record record)
    {
        // The previous master is kept so the code can tell a reload of the same parent from a
        // switch to a new one.
        Record lastMasterRecord = masterRecord;
        masterRecord = record;
        if (!parentReloading) {
            if (recordSetControl == null) {
                // Lazy path: the grid does not exist yet, so the metadata is fetched first and the
                // grid is built in the callback.
                DocumentsService.Async.getDocumentsMetadata(documentContext.getSectionId(), documentContext.getDocCfgId(),
                        new ClientAsyncCallback<DocumentMetadata>() {

                            @Override
                            protected void success(DocumentMetadata result)
                            {
                                // Several loadData calls may be in flight before the first
                                // response comes back; the first one builds the grid and any later
                                // one returns here.
                                if (recordSetControl != null) {
                                    return;
                                }
                                // masterRecord is read when the callback runs, so the parent id is
                                // that of the latest loadData call, not the one that sent the
                                // request.
                                documentContext.setParentId(getParentId(masterRecord));
                                DocumentDetailMetadata documentDetailMetadata = new DocumentDetailMetadata();
                                documentDetailMetadata.setGrid(result.getGrid());
                                documentDetailMetadata.setFields(result.getFields());
                                documentDetailMetadata.setObjType(documentContext.getDocCfgId());
                                documentDetailMetadata.setDetails(result.getDetails());
                                documentDetailMetadata.setMenuMetadata(result.getMenuMetadata());
                                createGrid(documentDetailMetadata);
                                // The grid is added after the container was first laid out, so the
                                // layout is forced to size it.
                                container.forceLayout();
                                fireEvent(new DetailLoadedEvent<>(DocumentGridDetailView.this));
                                detailLoadedEventFired = true;
                            }

                        });
            } else {
                // On the eager path the grid was built in the constructor, so the one-time loaded
                // event fires on the first loadData instead.
                if (!detailLoadedEventFired) {
                    fireEvent(new DetailLoadedEvent<>(this));
                    detailLoadedEventFired = true;
                }

                documentContext.setParentId(getParentId(masterRecord));
                // Same parent id and no unsaved changes leads to a refresh. For example, master 5
                // then master 5 again refreshes, while master 5 then master 7, or a first load
                // with no previous master, goes to the else branch.
                if (lastMasterRecord != null && masterRecord != null && Objects.equal(lastMasterRecord.getRecordId(), masterRecord.getRecordId())
                        && !recordSetContext.isDirty()) {
                    recordSetControl.refresh();
                } else {
                    // A pending selection from createSelectableView takes the place of a plain
                    // reload, and it is used only once.
                    if (selectAfterAttach != null) {
                        recordSetControl.selectById(selectAfterAttach);
                        selectAfterAttach = null;
                    } else {
                        recordSetControl.reload();
                    }
                }
                dirty = false;
            }
        } else {
            parentReloading = false;
        }
    }

    @Override
    public void markDirty()
    {
        dirty = true;
    }

    @Override
    public void setEditable(boolean editable)
    {
        // The value is also passed to recordSetContext in createGrid, so a change made before the
        // grid exists still takes effect.
        if (this.editable != editable) {
            this.editable = editable;
            if (recordSetControl != null) {
                recordSetControl.setEditable(editable);
            }
        }
    }

    @Override
    public boolean supportLazyLoad()
    {
        return true;
    }

    @Override
    public boolean isReadyToReload()
    {
        // A reload is held back while a cell editor is open or the context menu is showing; this
        // needs gridRecordSetView2, so the grid must already exist.
        if (gridRecordSetView2.isEditing()) {
            return false;
        }
        Menu contextMenu = recordSetContext.getMenu();
        if (contextMenu != null && contextMenu.isVisible()) {
            return false;
        }
        return true;
    }

    protected String getParentId(Record r)
    {
        // Returns null for a null record; the request builder turns that case into "0".
        return r != null ? r.getRecordId() : null;
    }

    private ActionsList createActions()
    {
        // Method references such as recordSetControl::saveRecord capture the control when the list
        // is built, so this must run after recordSetControl is assigned; the lambdas read the
        // field when they run.
        ActionsList actions = ActionsBuilder.create()
                .action("save", recordSetControl::saveRecord)
                .hint("Сохранить").icon(DefaultResources.INSTANCE.iconSave())
                .hotkey("Ctrl+S")
                .action("delete", recordSetControl::deleteRecords)
                .hint("Удалить").icon(DefaultResources.INSTANCE.remove())
                .hotkey("Ctrl+Del")
                .action("create", recordSetControl::createRecord)
                .hint("Новая запись").icon(CommonResources.$.actionCreate())
                .hotkey("Insert")
                .action("rejectChanges", recordSetControl::rejectChanges)
                .hint("Отменить изменения").icon(DefaultResources.INSTANCE.iconCancel())
                .action("-19", () -> recordSetControl.copy())
                .hint("Создать копию")
                .action("copyToClipboard", ctx -> recordSetControl.copyToClipboard(ctx))
                .hotkey("Ctrl+C").allowHotKeyEventPropagation().hint("Копировать в буфер")
                .action("pasteFromClipboard", () -> recordSetControl.pasteRecords())
                .hint("Вставить из буфера [Crtl+V]")
                .action("selectAll", () -> gridRecordSetView2.selectAll())
                .hint("Выбрать все").hotkey("Ctrl+A")
                .buildActionsList();
        // Disabled permanently when the user lacks the right, so that updateActions, which enables
        // and disables actions later, should not turn these back on.
        if (!StimateClientSecurity.hasCreatePermission(documentContext.getDocCfgId())) {
            actions.get("create").setPermanentDisabled();
        }
        if (!StimateClientSecurity.hasDeletePermission(documentContext.getDocCfgId())) {
            actions.get("delete").setPermanentDisabled();
        }
        return actions;
    }

    private void createGrid(DocumentDetailMetadata tableMetadata)
    {

        final GridViewPreferencesManager preferencesManager = GridViewPreferencesManager.of(preferences);
        // Preferences adjust the metadata before the context is built from it.
        preferencesManager.preprocessMetadata(tableMetadata);

        metadata = tableMetadata;
        recordSetContext = new RecordSetContext<>(tableMetadata);
        // A null record answers the callback with null and makes no server call.
        recordSetContext.setImageHintProvider((record, imgIndex, callback) -> {
            if (record != null) {
                DocumentsService.Async.getImageHint(documentContext.getDocCfgId(), record.getRecordId(), imgIndex, callback);
            } else {
                callback.onSuccess(null);
            }
        });
        recordSetContext.setDetailization(masterHandler);
        recordSetContext.setEditable(editable);
        recordSetContext.setAutoSave(!autoCommit);
        recordSetContext.setAutoCommit(autoCommit);
        // imageFields is a comma-separated list of field names used as they are. For example,
        // "A,B" with ids "x" for A and empty for B gives ["x"], and a newly inserted record also
        // gets the add icon at the end.
        recordSetContext.setExternalIconProvider(record -> {
            List<String> result = new ArrayList<>();
            String imageFields = tableMetadata.getGrid().getImageFields();
            if (record != null && !Strings.isNullOrEmpty(imageFields)) {
                for (String fieldname : imageFields.split(",")) {
                    String img = record.getId(fieldname);
                    if (!Strings.isNullOrEmpty(img)) {
                        result.add(img);
                    }
                }
            }
            if (record != null && record.isInserted()) {
                result.add(DocumentFilterPanelImages.INSTANCE.add().getSafeUri().asString());
            }
            return result.toArray(new String[]{});
        });

        RpcRequestBuilder requestBuilder = new RpcRequestBuilder("documents", "HandleDocument")
        {
            @Override
            public RpcRequest createHandleToolButtonRequest(String buttonId, Record record, List<Record> records)
            {
                // DetailID is the number 0 when no record is given, otherwise the record id
                // string.
                RpcRequest request = super.createHandleToolButtonRequest(buttonId, record, records)
                        .addParameter("ActiveDetail", documentContext.getDocCfgId())
                        .addParameter("DetailID", record != null ? record.getRecordId() : 0)
                        .addParameter("MasterID", masterRecord == null ? "0" : getParentId(masterRecord));
                // The list of ids in Details is added only for a selection of two or more records;
                // a single record is already sent as DetailID.
                if (!Lists.isNullOrEmpty(records) && records.size() > 1) {
                    request.addParameter("Details", RecordUtils.getIds(records).toArray(new String[]{}));
                }
                return request;
            }

            @Override
            protected RpcRequest addCommonParameters(RpcRequest request)
            {
                // Every request built here carries the section, the document configuration and the
                // current parent id ("0" with no master).
                return super.addCommonParameters(request)
                        .addParameter("SectionID", documentContext.getSectionId())
                        .addParameter("DocCfgID", documentContext.getDocCfgId())
                        .addParameter("ParentID", masterRecord == null ? "0" : getParentId(masterRecord));
            }
        };
        recordSetControl = new RecordSetControl(requestBuilder, recordSetContext);
        // Order matters: the actions need recordSetControl, and createMenu both needs those
        // actions and assigns sumByFieldMenuItem, which the next lines bind.
        recordSetContext.setActions(createActions());
        recordSetContext.setActionsUpdater(this::updateActions);
        recordSetContext.setMenu(createMenu(recordSetContext.getActions()));
        SumByFieldActionSupport sumByFieldActionsSupport = new SumByFieldActionSupport(recordSetContext);
        sumByFieldActionsSupport.bindActionToMenuItem("sumByField", sumByFieldMenuItem);
        recordSetControl.addActionsSupport(sumByFieldActionsSupport);
        recordSetControl.addActionsSupport(new DefaultActionsSupport(recordSetContext));
        gridRecordSetView2 = new GridRecordSetView2(recordSetControl.getStimateLoader(), recordSetContext,
                new DocumentColumnConfigsFactory(documentContext, recordSetControl));
        preferencesManager.bindGrid(gridRecordSetView2, recordSetControl);
        // The preferences manager binds the grid before the control takes it as its view.
        recordSetControl.setView(gridRecordSetView2);
        container.add(gridRecordSetView2, new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0));

        if (selectableView != null) {
            selectableView.setMainHasSupportSelection(recordSetControl);
        }
        // Uses up any pending selection from createSelectableView.
        recordSetControl.selectById(selectAfterAttach);
        selectAfterAttach = null;
        // добавляем поддержку загрузки файлов на сервер через drag and drop
        // в таблицу.
        maybeInitAttachFilesSupport(gridRecordSetView2);
    }

    private LoadableAbiMenu createMenu(ActionsList actions)
    {
        LoadableAbiMenu menu = new LoadableAbiMenu();
        // The menu order is: copy (action "-19"), the sum item, the server-defined tools after a
        // separator, the clipboard and select actions, then create, delete, save and reject.
        actions.get("-19").addTo(menu);
        // An empty item is created and stored here; SumByFieldActionSupport is bound to it
        // afterwards in createGrid.
        menu.add(sumByFieldMenuItem = new MenuItem());
        for (Item item : new StimateToolsBuilder()
                .metadatas(recordSetContext.getTableMetadata().getMenuMetadata())
                .actionsList(actions).forceStartSeparator(true)
                .permitSecurityChecker(id -> StimateClientSecurity.hasReadPermission(Integer.toString(2808), id))
                .selectHandler(btm -> recordSetControl.handleToolButtonAction(btm.getId()))
                .buildAsMenuItems()) {
            String itemName = item.getElement().getInnerText();
            // Items are matched by their shown text, so the item with this caption is dropped only
            // for document configuration "3502".
            if (itemName.equals("Сохранить файлы") && documentContext.getDocCfgId().equals("3502")) {
                continue;
            }
            menu.add(item);
        }
        menu.add(new SeparatorMenuItem());
        actions.get("copyToClipboard").addTo(menu);
        actions.get("pasteFromClipboard").addTo(menu);
        actions.get("selectAll").addTo(menu);
        menu.add(new SeparatorMenuItem());
        actions.get("create").addTo(menu);
        actions.get("delete").addTo(menu);
        actions.get("save").addTo(menu);
        actions.get("rejectChanges").addTo(menu);
        menu.setLoader(createMenuLoader());
        return menu;
    }

    private LoadableAbiMenu.MenuLoader createMenuLoader()
    {
        // Runs each time the menu loads; it asks for the menu state of the selected record, or "0"
        // when nothing is selected.
        return callback -> DocumentsService.Async.getDocumentMenuState(metadata.getObjType(),
                recordSetControl.getSelectedItem() != null ? recordSetControl.getSelectedItem().getRecordId() : "0", false,
                new ClientAsyncCallback<DocumentContextMenuStatus>() {

                    @Override
                    protected void failure(Throwable caught)
                    {
                        Log.error("Ошибка при обработке ответа запроса состояния контекстного меню в детализации "
                                + metadata.getCaption() + ".");
                        // The callback is completed even on failure, so menu loading finishes and
                        // action states stay as they were.
                        callback.onSuccess(null);
                    }

                    @Override
                    protected void success(DocumentContextMenuStatus result)
                    {
                        // Local rules are applied first, and then server statuses override them;
                        // ids the server sends that have no matching action are ignored.
                        recordSetContext.updateActions();
                        if (result.getMenuItemStatuses() != null) {
                            for (MenuItemStatus mis : result.getMenuItemStatuses()) {
                                Action action = recordSetContext.getActions().get(mis.getId());
                                if (action != null) {
                                    action.setEnabled(!mis.isDisabled());
                                }
                            }
                        }
                        callback.onSuccess(null);
                    }
                });
    }

    private void updateActions(ActionsList actions)
    {
        Record active = recordSetControl.getSelectedItem();
        boolean notNull = active != null;
        boolean isEditable = recordSetContext.isEditable();
        // A read-only context, or a selected group row, disables every action.
        if (!isEditable || (notNull && active.isGroup())) {
            actions.disable();
        } else {
            actions.enable();
            boolean modified = recordSetControl.hasModifiedOrNewRecord();
            boolean canDelete = recordSetControl.canDeleteRecords(recordSetControl.getSelectedItems());
            boolean canCreate = recordSetContext.isCanCreateRecords();
            // Any modified or new row blocks create, delete, copy and paste until it is saved or
            // rejected, while save and reject need both a change and a selected row.
            actions.get("create").setEnabled(!modified && canCreate);
            actions.get("delete").setEnabled(!modified && canDelete);
            actions.get("save").setEnabled(modified && notNull);
            actions.get("rejectChanges").setEnabled(modified && notNull);
            // For example, with two rows selected, nothing modified and create allowed, copy is
            // enabled and its hint becomes "Создать копии".
            actions.get("-19")
                    .setEnabled(!recordSetControl.getSelectedItems().isEmpty() && !modified && canCreate);
            actions.get("-19").setHint(
                    recordSetControl.getSelectedItems().size() > 1 ? "Создать копии" : "Создать копию");
            boolean copyRecordsEnabled = !modified && !recordSetControl.getSelectedItems().isEmpty();
            // Reads the enabled state that "create" was just given, so paste follows the same
            // modified and canCreate rules.
            boolean pasteRecordsEnabled = isEditable && !modified && actions.get("create").isEnabled();
            recordSetControl.setCopyRecordsEnabled(copyRecordsEnabled);
            recordSetControl.setPasteRecordsEnabled(pasteRecordsEnabled);
            actions.get("copyToClipboard").setEnabled(copyRecordsEnabled);
            actions.get("pasteFromClipboard").setEnabled(pasteRecordsEnabled);
        }
    }

    private void maybeInitAttachFilesSupport(GridRecordSetView2 gridRecordSetView)
    {
        // Drag-and-drop upload is set up only when the browser supports the file API and the grid
        // metadata allows attaching files.
        if (Files.isSupported() && recordSetContext.getTableMetadata().getGrid().isCanAttachFiles()) {
                AbiFilesUploader filesUploader = AbiFilesUploader.attach(gridRecordSetView.getGrid());
                filesUploader.addUploadCompleteEventHandler(event -> onFilesUploaded(event.getFiles()));
        }
    }

    private void onFilesUploaded(List<DeferredFileInfo> files)
    {
        // Only the deferred ids of the uploaded files are sent; the server attaches them by those
        // ids.
        String[] deferredIds = files.stream().map(DeferredFileInfo::getId).collect(Collectors.toList())
                .toArray(new String[]{});
        // Files go to the active record; with no active record the id sent is null.
        String selectedId = recordSetContext.getActiveRecord() != null ? recordSetContext.getActiveRecord().getRecordId() : null;
        StimateAsyncCall.doCall(() -> DocumentsService.Async.attachFiles(documentContext, selectedId, deferredIds, new StimateAsyncResponseCallback<>()));
    }
}
