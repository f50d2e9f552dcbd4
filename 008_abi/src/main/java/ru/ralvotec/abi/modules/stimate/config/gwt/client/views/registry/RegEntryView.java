/*
 * Shows the entries of one registry group in an editable grid, where each row's Info cell is drawn
 * and edited according to that row's DataType value. Once the grid metadata has arrived and the
 * grid is built, the view finds the Info and DataType columns, hooks the grid's edit events and
 * installs a context menu for uploading and downloading file contents. Before an Info cell is
 * edited, its column metadata is rewritten for that row's type, and committing a DataType edit may
 * clear the row's Info value. Loading and saving go through a lazy-loading record set RPC whose
 * requests carry the group id and registry path. The RPC also keeps the last sort of each group,
 * so later key requests for that group ask for the same order.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.registry;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.event.BeforeStartEditEvent;
import com.sencha.gxt.widget.core.client.event.CompleteEditEvent;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.AsyncCallbackComposite;
import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.model.StimateIcon;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateIconsHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.StimateColumnConfig;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.RegistryRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.CustomColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.RegEntryInfoDataType;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.programs.RegistryFieldContext;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.LazyLoadRecordSetRpc;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.shared.util.EnumUtils;

/**
 * The Info and DataType column configs are only known after the grid is initialized, so every edit
 * handler and menu check below depends on initColumns having run first.
 */
public class RegEntryView extends BaseRecordSetView {

    /**
     * Localized texts for the two file menu items, the grid masks shown while a file is saved or
     * fetched, and the error shown when no file comes back.
     */
    public interface I18n extends Messages {

        @DefaultMessage("Файл")
        String fileLabel();
        @DefaultMessage("Загрузить файл")
        String loadFile();
        @DefaultMessage("Сохранить файл")
        String saveFile();
        @DefaultMessage("Сохранение файла...")
        String savingFile();
        @DefaultMessage("Загрузка файла")
        String loadingFile();
        @DefaultMessage("Файл не найден")
        String fileNotFoundError();

    }

    /**
     * A row's Name text is the only input to the editor context that the column factory builds for
     * program fields.
     */
    private static final String NAME_COLUMN = "Name";

    private static final String INFO_FIELD = "Info";
    private static final String DATA_TYPE_FIELD = "DataType";

    /**
     * An edit style with no bits set, used for FLOAT and STRING so that their editor gets no
     * special style.
     */
    private static final int CLEAR_EDIT_STYLE = 0;

    /**
     * One image per data type, picked by getImageResource for the DataType column; the ICON type
     * uses a shared icon from the icon helper instead.
     */
    public interface RegEntryViewImages extends ClientBundle {
        RegEntryViewImages INSTANCE = GWT.create(RegEntryViewImages.class);

        @Source("binaryType.png")
        ImageResource binaryType();

        @Source("booleanType.png")
        ImageResource booleanType();

        @Source("unknownType.png")
        ImageResource unknownType();

        @Source("floatType.png")
        ImageResource floatType();

        @Source("integerType.png")
        ImageResource integerType();

        @Source("programType.png")
        ImageResource programType();

        @Source("stringType.png")
        ImageResource stringType();

        @Source("tableType.png")
        ImageResource tableType();
    }

    /**
     * Column factory that swaps in custom rendering cells for Info and DataType and gives program
     * editors a registry-specific context.
     */
    private class RegEntryColCgfFactory extends CustomColumnConfigsFactory {

        RegEntryColCgfFactory(final SimpleTableMetadata gridMetadata, final StimateRuntimeContext context, final List<String> programFields) {
            // The editor context for a program field is built from the row's Name text alone; the
            // runtime context and the column metadata passed in are not used.
            super(gridMetadata, new ProgramFieldInitializer(context, programFields) {
                @Override
                protected RegistryFieldContext createEditorContext(StimateRuntimeContext context, ColumnMetadata metadata, Record model) {
                    return new RegistryFieldContext(model.getText(NAME_COLUMN));
                }
            });
        }

        /**
         * Info gets a cell that adapts to each row, and DataType gets a cell that turns the
         * numeric id into the type's note text with an icon in front; every other field falls back
         * to the base factory.
         */
        public RecordSetGridCell createRenderingCell(ColumnMetadata metadata) {
            final String fieldName = metadata.getFieldName();
            if (fieldName.equals(INFO_FIELD)) {
                return new InfoColumnCell(metadata);
            } else if (fieldName.equals(DATA_TYPE_FIELD)) {
                return new RecordSetGridCell(metadata) {
                    @Override
                    public void render(com.google.gwt.cell.client.Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
                        // For example, an id that parses and maps to STRING sets the value's text
                        // to that type's note and emits the string-type image plus a non-breaking
                        // space before the base rendering. A null value or null id skips this
                        // step, and a non-numeric id is caught, so both are rendered unchanged.
                        if (value != null && value.getId() != null) {
                            try {
                                final int dataType = Integer.parseInt(value.getId());
                                final RegEntryInfoDataType dataTypeEnum = RegEntryInfoDataType.forValue(dataType);
                                final String dataTypeName = dataTypeEnum.note();
                                value.setText(dataTypeName);
                                final AbstractImagePrototype.ImagePrototypeElement img = getIconElement(dataTypeEnum);
                                sb.appendHtmlConstant(img.getString() + "&nbsp;");
                            } catch (NumberFormatException ignore) {}
                        }
                        super.render(context, value, sb);
                    }
                };
            }
            return super.createRenderingCell(metadata);
        }

    }


    /**
     * Floating the image left with hidden overflow keeps the icon beside the text that the base
     * cell renders after it.
     */
    private AbstractImagePrototype.ImagePrototypeElement getIconElement(RegEntryInfoDataType dataTypeEnum) {
        final AbstractImagePrototype.ImagePrototypeElement img = AbstractImagePrototype.create(getImageResource(dataTypeEnum)).createElement();
        img.getStyle().setFloat(Style.Float.LEFT);
        img.getStyle().setOverflow(Style.Overflow.HIDDEN);
        return img;
    }

    /**
     * Each listed type gets its own image; any constant without a case reaches the default and
     * throws, so a new type in the enum needs a case here as well.
     */
    private static ImageResource getImageResource(RegEntryInfoDataType dataType) {
        switch (dataType) {
            case BINARY:
                return RegEntryViewImages.INSTANCE.binaryType();
            case FLOAT:
                return RegEntryViewImages.INSTANCE.floatType();
            case ICON:
                return StimateIconsHelper.getImageResource(new StimateIcon(16, 89));
            case INTEGER:
                return RegEntryViewImages.INSTANCE.integerType();
            case BOOLEAN:
                return RegEntryViewImages.INSTANCE.booleanType();
            case PROGRAM:
                return RegEntryViewImages.INSTANCE.programType();
            case STRING:
                return RegEntryViewImages.INSTANCE.stringType();
            case TABLE:
                return RegEntryViewImages.INSTANCE.tableType();
            case UNKNOWN:
                return RegEntryViewImages.INSTANCE.unknownType();
            default:
                throw new RuntimeException("Unknown dataType " + dataType);
        }
    }

    /**
     * Info cell whose look depends on the row being drawn, which it reads from the grid store
     * using the render context's row index.
     */
    private class InfoColumnCell extends RecordSetGridCell {

        InfoColumnCell(ColumnMetadata metadata) {
            super(metadata);
        }

        @Override
        public void render(Context context, RecordValue value, SafeHtmlBuilder sb) {
            // The state-box flag and the column metadata belong to the cell instance, not to one
            // row, so both are set again on every render. A BOOLEAN row turns the state box on and
            // any other row turns it off. ICON rows render with data type 14 and all other rows
            // with 1, the same codes that updateInfoColumnMetadata uses for ICON and STRING.
            final boolean logicalDataType = RegEntryInfoDataType.BOOLEAN == getDataType(getGrid().getStore().get(context.getIndex()));
            hasStateBox = logicalDataType;
            final boolean iconDataType = RegEntryInfoDataType.ICON == getDataType(getGrid().getStore().get(context.getIndex()));
            metadata.setDataType(iconDataType ? 14 : 1);
            super.render(context, value, sb);
        }
    }


    /**
     * Info is the only field handed to the program-field initializer.
     */
    private static final List<String> PROGRAM_FIELDS = Arrays.asList(INFO_FIELD);

    private static final I18n messages = GWT.create(I18n.class);
    /**
     * Filled in by initColumns and compared against the edit event's column to tell which column
     * is being edited.
     */
    private StimateColumnConfig infoColumnConfig;
    private StimateColumnConfig dataTypeColumnConfig;

    public RegEntryView(final RegistryView.RegEntryContext context) {
        super(context);
    }

    /**
     * The cast holds because the constructor only accepts a RegEntryContext.
     */
    @Override
    public RegistryView.RegEntryContext getContext() {
        return (RegistryView.RegEntryContext) super.getContext();
    }

    /**
     * The callback passed in receives the metadata through the composite callback. Each call also
     * registers a handler that, once the grid exists, runs initColumns before the edit hooks and
     * the menu, both of which rely on the columns it finds.
     */
    @Override
    protected void getGridMetadata(StimateRuntimeContext context, AsyncCallback<SimpleTableMetadata> callback) {
        RegistryRpc.Async.getRegEntryGridMetadata(new AsyncCallbackComposite(callback));

        addGridInitializedEventHandler(new GridInitializedEventHandler() {
            public void afterGridInitialized(GridInitializedEvent event) {
                initColumns();
                initGridEditing();
                initMenu();
            }
        });
    }

    @Override
    protected RecordSetGridColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata gridMetadata, StimateRuntimeContext context) {
        return new RegEntryColCgfFactory(gridMetadata, context, PROGRAM_FIELDS);
    }

    /**
     * The lazy loader is bound to the registry module and the "HandleTable" name; the request
     * builders below read the group and path from the runtime context.
     */
    @Override
    protected RecordSetRpc createRpc(final StimateRuntimeContext context) {
        return new LazyLoadRecordSetRpc(getContext().getRegistryModule(), "HandleTable", context) {

            // sort fields of the last load, per group
            private final Map<String, String> sortFieldsByGroup = new HashMap<String, String>();

            // Chooses the type to send with the update. If the record set has a DataType
            // attribute, it is read from the first record; otherwise it comes from the row with
            // the same key in the tree store. When neither gives a value, UNKNOWN is used.
            public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {
                final String sDataType;
                if (Arrays.asList(recordSet.getAttributes()).contains("DataType")) {
                    // The set's attribute names are attached to the first record before DataType
                    // is read from it; only that first record is consulted.
                    sDataType = recordSet.getRecords()[0].setAttributes(recordSet.getAttributes()).getId("DataType");
                } else {
                    Record r = RegEntryView.this.getGrid().getTreeStore().findModelWithKey(id);
                    sDataType = (r != null) ? r.getId("DataType") : null;
                }
                // A missing type becomes UNKNOWN's value; any other id is parsed and later mapped
                // back through forValue.
                final int dataType = (sDataType == null) ? RegEntryInfoDataType.UNKNOWN.getValue() : Integer.valueOf(sDataType);

                // The update goes through the registry RPC with module, path, active group, key
                // and type, not through the base record set update.
                RegistryRpc.Async.updateRegEntryInfo(RegEntryView.this.getContext().getRegistryModule(), RegEntryView.this.getContext().getPath(), RegEntryView.this.getContext().getMasterActiveId(), id, RegEntryInfoDataType.forValue(dataType), recordSet, callback);
            }

            @Override
            protected RpcRequest createPostNewRecordRequest(RecordSet recordSet) {
                RpcRequest rpcRequest = new RpcRequest(module, token);
                rpcRequest.getParameters().putAll(getParameters(context));
                rpcRequest.setCommand(new RpcCommand("PostRecord"));
                rpcRequest.getCommand().addContent("recordSet", recordSet);
                rpcRequest.getCommand().addContent("newRecord", 1);
                rpcRequest.getCommand().addContent("Group", context.getMasterActiveId());
                return rpcRequest;
            }

            // Every request built here carries these two parameters; the cast requires the runtime
            // context to be a RegEntryContext.
            protected HashMap<String, Object> getParameters(StimateRuntimeContext context) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("GroupID", context.getMasterActiveId());

                params.put("Path", ((RegistryView.RegEntryContext) context).getPath());
                return params;
            }

            @Override
            protected RpcRequest createGetEmptyDataRequest(String parentId, String targetKey) {
                final RpcRequest request = new RpcRequest(module, token);
                request.getParameters().putAll(getParameters(context));
                request.setCommand(new RpcCommand("GetKeys"));
                final String groupId = context.getMasterActiveId();
                request.getCommand().addContent("Group", groupId);
                if (sortFieldsByGroup.containsKey(groupId)) {
                    request.getCommand().addContent("IndexFields", sortFieldsByGroup.get(groupId));
                }
                return request;
            }

            // Skips the base transport and sends the single GetRecords request through the
            // registry RPC's batch call.
            public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {
                final RpcRequest request = createGetByIdsRequest(ids);
                RegistryRpc.Async.sendCommandsReturnRecordSet(new RpcRequest[]{request}, callback);
            }

            @Override
            protected RpcRequest createGetByIdsRequest(String[] ids) {
                RpcRequest request = new RpcRequest(module, token);
                request.getParameters().putAll(getParameters(context));
                request.setCommand(new RpcCommand("GetRecords"));
                request.getCommand().addContent("Keys", ids);
                request.getCommand().addContent("GroupID", context.getMasterActiveId());
                return request;
            }

            @Override
            public void get(RecordSetPageInfo pageInfo, RecordSetConfig config, AsyncCallback<RecordSet> callback) {
                if (config != null && config.getSortFields() != null) {
                    sortFieldsByGroup.put(context.getMasterActiveId(), config.getSortFields());
                }
                super.get(pageInfo, config, callback);
            }

        };
    }

    /**
     * Both items are created once, and each one's enabled state is recomputed from the selected
     * row whenever the item is attached. Upload needs a BINARY or UNKNOWN row; download also needs
     * non-empty Info text. The loader hands both items to the grid on every request.
     */
    private void initMenu() {
        final MenuItem loadFileMenuItem = new MenuItem(messages.loadFile(), (SelectionHandler) event -> showUploadFileDialog());
        loadFileMenuItem.addAttachHandler(event -> {
            if (event.isAttached()) {
                final Record record = getGrid().getSelectionModel().getSelectedItem();
                loadFileMenuItem.setEnabled(isBinaryOrUnknownDataType(record));
            }
        });
        final MenuItem downloadFileMenuItem = new MenuItem(messages.saveFile(), (SelectionHandler) event -> downloadFile());
        downloadFileMenuItem.addAttachHandler(event -> {
            if (event.isAttached()) {
                final Record record = getGrid().getSelectionModel().getSelectedItem();
                downloadFileMenuItem.setEnabled(isBinaryOrUnknownDataType(record) && !Strings.isNullOrEmpty(getInfoValue(record).getText()));
            }
        });
        getGrid().setMenuLoader(callback -> {
            callback.onSuccess(Arrays.asList(loadFileMenuItem, downloadFileMenuItem));
        });
    }

    /**
     * Returns false for a null record, so having no selected row disables both menu items.
     */
    private boolean isBinaryOrUnknownDataType(final Record record) {
        return record != null && (getDataType(record) == RegEntryInfoDataType.BINARY || getDataType(record) == RegEntryInfoDataType.UNKNOWN);
    }

    /**
     * The key is captured when the dialog opens, so the file goes to that row even if the
     * selection changes meanwhile; with no selected row nothing happens.
     */
    private void showUploadFileDialog() {
        final String id = getGrid().getSelectedRecordId();
        if (id != null) {
            final UploadFileDialog dlg = new UploadFileDialog();
            dlg.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
                @Override
                public void onDialogHide(DialogHideEvent event) {
                    final UploadFileDialog source = (UploadFileDialog) event.getSource();
                    // A cancelled dialog or a missing deferred id makes no call. After the server
                    // stores the file, updateRecord reloads that row before the base success
                    // handling runs.
                    if (!source.isCancelled() && source.getDeferredId() != null) {
                        Mask.mask(getGrid(), messages.savingFile());
                        RegistryRpc.Async.saveRegEntryInfoFile(getContext().getRegistryModule(), id, source.getDeferredId(), new BaseAsyncCallback<Void>(getGrid()) {
                            @Override
                            protected void success(Void result) {
                                getGrid().updateRecord(id);
                                super.success(result);
                            }
                        });
                    }
                }
            });
            dlg.show();
        }
    }

    private void downloadFile() {
        final String id = getGrid().getSelectedRecordId();
        // The menu's conditions are checked again at click time, since the selection may have
        // changed after the menu was built.
        if (id != null && !Strings.isNullOrEmpty(getInfoValue(getGrid().getSelectionModel().getSelectedItem()).getText())) {
            Mask.mask(getGrid(), messages.loadingFile());
            RegistryRpc.Async.getRegEntryInfoFile(getContext().getRegistryModule(), id, new BaseAsyncCallback<DeferredFileInfo>(getGrid()) {
                @Override
                public void onSuccess(DeferredFileInfo result) {
                    // The base handling runs first; a null result shows the not-found error
                    // instead of starting a download.
                    super.onSuccess(result);
                    if (result == null) {
                        Application.getWorkspace().error(messages.fileNotFoundError());
                    } else {
                        DeferredFilesUtils.download(result.getId());
                    }
                }
            });
        }
    }

    /**
     * Both handlers compare against the column configs, which initColumns sets because it runs
     * just before this in the grid-initialized handler.
     */
    private void initGridEditing() {
        getGrid().asAbiGrid().getGridEditing().addBeforeStartEditHandler(this::onBeforeStartEdit);
        getGrid().asAbiGrid().getGridEditing().addCompleteEditHandler(this::onCompleteEdit);
    }

    private void initColumns() {
        // Both configs are cleared before the scan so a rebuilt column model cannot leave a stale
        // one behind. Only StimateColumnConfig columns are matched, by field name. If either
        // column is missing, checkNotNull throws NullPointerException and stops initialization
        // before the edit hooks and menu are added.
        infoColumnConfig = null;
        dataTypeColumnConfig = null;
        for (final ColumnConfig<Record, ?> cc : getGrid().getColumnModel().getColumns()) {
            if (cc instanceof StimateColumnConfig) {
                switch (((StimateColumnConfig) cc).getFieldName()) {
                    case INFO_FIELD:
                        infoColumnConfig = (StimateColumnConfig) cc;
                        break;
                    case DATA_TYPE_FIELD:
                        dataTypeColumnConfig = (StimateColumnConfig) cc;
                        break;
                }
            }
        }
        Preconditions.checkNotNull(infoColumnConfig, "Невозможно определить колонку для поля [info]");
        Preconditions.checkNotNull(dataTypeColumnConfig, "Невозможно определить колонку для поля [dataType]");
    }

    private void onBeforeStartEdit(BeforeStartEditEvent<Record> event) {
        // Only Info edits are adjusted. The row's type rewrites the shared column metadata and the
        // editor is rebuilt from it, so an INTEGER row gets a spinner editor and a BINARY row one
        // that allows no input.
        final RecordSetGrid grid = getGrid();
        final ColumnConfig<Record, RecordValue> columnConfig = grid.getColumnModel().getColumn(event.getEditCell().getCol());
        if (columnConfig.equals(infoColumnConfig)) {
            final Record model = grid.getStore().get(event.getEditCell().getRow());
            final RegEntryInfoDataType dataType = getDataType(model);
            updateInfoColumnMetadata(infoColumnConfig.getMetadata(), dataType);
            grid.initEditor(infoColumnConfig.getMetadata());
        }
    }

    private RegEntryInfoDataType getDataType(Record model) {
        // A missing DataType value gives UNKNOWN. An id that is not an integer, including a null
        // id, makes Integer.valueOf throw NumberFormatException, which also gives UNKNOWN.
        try {
            final RecordValue rv = model.get(DATA_TYPE_FIELD);
            if (rv != null) {
                final Integer dataTypeValue = Integer.valueOf(rv.getId());
                return RegEntryInfoDataType.forValue(dataTypeValue);
            }
            return RegEntryInfoDataType.UNKNOWN;
        } catch (NumberFormatException e) {
            return RegEntryInfoDataType.UNKNOWN;
        }
    }

    private RecordValue getInfoValue(Record model) {
        return model.get(INFO_FIELD);
    }

    private void onCompleteEdit(CompleteEditEvent<Record> event) {
        // Only DataType edits are handled, and commitChanges runs after each of them, whether or
        // not the type actually changed.
        final RecordSetGrid grid = getGrid();
        final ColumnConfig<Record, ?> columnConfig = grid.getColumnModel().getColumn(event.getEditCell().getCol());
        if (columnConfig.equals(dataTypeColumnConfig)) {
            final Store.Record record = grid.getStore().getRecord(grid.getStore().get(event.getEditCell().getRow()));
            final Store.Change<Record, RecordValue> change = (Store.Change<Record, RecordValue>) record.getChange(dataTypeColumnConfig.getValueProvider());
            if (change != null && change.getValue() != null) {
                // For example, a STRING row switched to INTEGER gets its Info replaced by an empty
                // value. Switching it to BINARY or TABLE, or choosing the same id again, keeps
                // Info as it is.
                final String changedId = change.getValue().getId();
                // The field is reset when the new data type id differs from the entry's current
                // one, so no value of the old type is kept; binary and table entries keep theirs,
                // as the server's update takes no Info value of those types.
                final String id = ((Record) record.getModel()).getId(DATA_TYPE_FIELD);
                // сбросим значение поля, если изменяется тип данных
                if (!Objects.equals(changedId, id)
                        && !String.valueOf(RegEntryInfoDataType.BINARY.getValue()).equals(changedId)
                        && !String.valueOf(RegEntryInfoDataType.TABLE.getValue()).equals(changedId)) {
                    record.addChange(infoColumnConfig.getValueProvider(), new RecordValue(null, null));
                }
            }
            grid.commitChanges();
        }
    }

    /**
     * Translates the row's type into the column's data-type code and edit-style bits. For example,
     * INTEGER gives code 2 with only the spinner bit, and ICON gives 14 with the spinner and
     * button bits. BOOLEAN also gets an editor config holding "4", matching its code. The default
     * branch takes TABLE, UNKNOWN and any other unlisted constant, giving code 1 with input not
     * allowed, the same as BINARY.
     */
    private void updateInfoColumnMetadata(ColumnMetadata metadata, RegEntryInfoDataType regEntryInfoDataType) {
        final int dataType;
        final long editStyle;

        switch (regEntryInfoDataType) {
            case BINARY:
                dataType = 1;
                editStyle = EnumUtils.generateBitVector(EditStyle.class, EditStyle.inputNotAllowed);
                break;
            case FLOAT:
                dataType = 3;
                editStyle = CLEAR_EDIT_STYLE;
                break;
            case ICON:
                dataType = 14;
                editStyle = EnumUtils.generateBitVector(EditStyle.class, EditStyle.spinner, EditStyle.button);
                break;
            case INTEGER:
                dataType = 2;
                editStyle = EnumUtils.generateBitVector(EditStyle.class, EditStyle.spinner);
                break;
            case BOOLEAN:
                dataType = 4;
                editStyle = EnumUtils.generateBitVector(EditStyle.class, EditStyle.stateBox);
                metadata.getEditor().setEditorConfig(new EditorConfig(null, String.valueOf(4)));
                break;
            case PROGRAM:
                dataType = 5;
                editStyle = EnumUtils.generateBitVector(EditStyle.class, EditStyle.comboBox, EditStyle.button);
                break;
            case STRING:
                dataType = 1;
                editStyle = CLEAR_EDIT_STYLE;
                break;
            default:
                dataType = 1;
                editStyle = EnumUtils.generateBitVector(EditStyle.class, EditStyle.inputNotAllowed);
        }

        metadata.setDataType(dataType);
        // The bit vector is narrowed to int because the editor's setter takes an int.
        metadata.getEditor().setEditStyle((int) editStyle);
    }

}
