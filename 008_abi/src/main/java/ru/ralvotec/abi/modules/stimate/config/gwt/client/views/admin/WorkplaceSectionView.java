/*
 * Shows workplace sections as a grid whose rows, loads and writes all belong to the currently
 * selected master record, identified by the context's master active id. The row context menu
 * uploads an image for the selected section or downloads its stored image through WorkplaceRpc.
 * The custom column factory draws the Image column as an icon and indents each Caption by the
 * row's Deep value. The record-set RPC sends empty-record, fetch, create and update calls to
 * WorkplaceRpc, each carrying the master active id, and reloadAll does nothing until a master row
 * is active.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.RecordSetRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.Base64IconCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.RecordSetViewSupport;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.cells.RecordSetGridCell;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.WorkplaceRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.CustomColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.rpc.LazyLoadRecordSetRpc;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public class WorkplaceSectionView extends BaseRecordSetView {
    /**
     * Pixels of indent per nesting level of a section; for example, a Deep value of 3 gives a 45
     * px spacer before the caption.
     */
    private static final int DEEP_MARGIN = 15;

    /**
     * Field names read from records and column metadata; IntfID is the single field served by the
     * combo-box initializer below.
     */
    private static final String INTF_ID = "IntfID";
    private static final String IMAGE = "Image";
    private static final String CAPTION = "Caption";
    private static final String DEEP = "Deep";

    /**
     * One static cell, shared by every instance of this view, that draws the base64 text of the
     * Image field as a 12x12 icon.
     */
    private static final Base64IconCell base64IconCell = new Base64IconCell(12, 12);

    /**
     * GWT.create produces the implementations of the I18n and Templates interfaces declared at the
     * end of the class.
     */
    private static final I18n messages = GWT.create(I18n.class);
    private static final Templates template = GWT.create(Templates.class);

    public WorkplaceSectionView(StimateRuntimeContext context) {
        // The view's own context is built from the caller's context combined with a fixed
        // identifier, and the base view receives it with the flag false.
        super(new StimateRuntimeContext(String.valueOf(24045), context), false);
    }

    @Override
    protected RecordSetGrid createGrid(RecordSetViewSupport rsvs, RecordModelLoader recordModelLoader,
                                       GridMetadata metadata, RecordSetGridColumnConfigsFactory columnConfigsFactory) {
       // Builds the standard grid, then adds the image upload and download menu items to it.
       final RecordSetGrid grid = super.createGrid(rsvs,recordModelLoader, metadata, columnConfigsFactory);

        final MenuItem uploadIconItem = new MenuItem(messages.loadImage(), new SelectionHandler<MenuItem>() {
            @Override
            public void onSelection(SelectionEvent<MenuItem> event) {
                // The id is null when no row is selected, and then the item does nothing.
                final String id = getGrid().getSelectedRecordId();
                if (id != null) {
                    final UploadFileDialog dlg = new UploadFileDialog();
                    dlg.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
                        @Override
                        public void onDialogHide(DialogHideEvent event) {
                            final UploadFileDialog source = (UploadFileDialog) event.getSource();
                            // The server is called only when the dialog was confirmed and a
                            // deferred file id exists, so a cancelled or empty upload leaves the
                            // row unchanged.
                            if (!source.isCancelled() && source.getDeferredId() != null) {
                                Mask.mask(getGrid(), messages.loadingImage());
                                // Sends the section id with the uploaded file's deferred id. The
                                // BaseAsyncCallback is given the grid, the same widget that was
                                // masked above.
                                WorkplaceRpc.Async.saveWorkplaceSectionImage(id, source.getDeferredId(), new BaseAsyncCallback<Void>(getGrid()){
                                    @Override
                                    protected void success(Void result) {
                                        // Reloads just this row so that the new icon appears, and
                                        // then lets the base callback finish.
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
        });

        final MenuItem downloadIconItem = new MenuItem(messages.saveImage(), new SelectionHandler<MenuItem>() {
            @Override
            public void onSelection(SelectionEvent<MenuItem> event) {
                // Uses the selection model's single selected item, which is the same row whose
                // image state was checked when the menu was attached.
                final Record record = getGrid().getSelectionModel().getSelectedItem();
                RecordValue val = record.get(IMAGE);
                // Asks the server for the file only when the row holds image text.
                if (val != null && val.getText() != null) {
                    Mask.mask(getGrid(), messages.savingImage());
                    WorkplaceRpc.Async.getWorkplaceSectionImage(record.getRecordId(), new BaseAsyncCallback<DeferredFileInfo>(getGrid()) {

                        @Override
                        public void onSuccess(DeferredFileInfo result) {
                            // The base handling runs first, and the result is acted on after it.
                            super.onSuccess(result);
                            // A null result means the server returned no file, and the user sees
                            // an error. Otherwise the file is fetched through its deferred id.
                            if (result == null) {
                                Application.getWorkspace().error(messages.fileNotFoundError());
                            } else {
                                DeferredFilesUtils.download(result.getId());
                            }
                        }
                    });
                }
            }
        });

        // Runs each time the item is attached, which is when the menu is shown, so the enabled
        // state follows the current selection. Only the first selected row decides it, and the
        // item is enabled only if that row has image text.
        downloadIconItem.addAttachHandler(event -> {
            if (event.isAttached()) {
                final List<Record> selectedItems = getGrid().getSelectionModel().getSelectedItems();
                if (selectedItems.isEmpty()) {
                    downloadIconItem.setEnabled(false);
                } else {
                    final Record record = selectedItems.get(0);
                    RecordValue val = record.get(IMAGE);
                    downloadIconItem.setEnabled(val != null && val.getText() != null);
                }
            }
        });

        // The menu loader answers every request with the same two item instances created above.
        grid.setMenuLoader(callback -> callback.onSuccess(Arrays.asList(uploadIconItem, downloadIconItem)));
        return grid;
    }

    @Override
    protected void getGridMetadata(StimateRuntimeContext context, final AsyncCallback<SimpleTableMetadata> asyncCallback) {
        // Grid metadata is requested by the context's object type.
        WorkplaceRpc.Async.getGridMetadata(context.getObjType(), asyncCallback);
    }

    @Override
    protected RecordSetRpc createRpc(StimateRuntimeContext context) {
        // Extends the lazy-loading RPC for module config and HandleRecords. The overrides below
        // route record operations to WorkplaceRpc, scoped by the master active id.
        return new LazyLoadRecordSetRpc("config", "HandleRecords", context) {

            @Override
            protected RpcRequest createGetEmptyDataRequest(String parentId, String targetKey) {
                // The empty-record template comes from a GetFields command whose Group is the
                // master active id, with ObjType taken from getParameters.
                final RpcRequest rq = new RpcRequest(module, token);
                rq.getParameters().putAll(getParameters(context));
                rq.setCommand(new RpcCommand("GetFields"));
                rq.getCommand().addContent("Group", context.getMasterActiveId());
                return rq;
            }

            @Override
            public void getByIds(String[] ids, AsyncCallback<RecordSet> callback) {
                // Fetches the requested section ids within the current master record.
                WorkplaceRpc.Async.getWorkplaceSections(ids, context.getMasterActiveId() ,
                        callback);
            }

            @Override
            public void put(RecordSet recordSet, String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {
                // Creates the section under the master record, placing it relative to siblingId.
                WorkplaceRpc.Async.createWorkplaceSection(context.getMasterActiveId(), siblingId,  recordSet, callback);
            }

            @Override
            public void update(RecordSet recordSet, String id, AsyncCallback<RecordSet> callback) {
                WorkplaceRpc.Async.updateWorkplaceSection(id, context.getMasterActiveId(), recordSet, callback);
            }

            // Builds a fresh map for each request, holding only the ObjType entry.
            protected HashMap<String, Object> getParameters(StimateRuntimeContext context) {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("ObjType", context.getObjType());
                return hashMap;
            }
        };
    }

    @Override
    protected CustomColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata metadata, final StimateRuntimeContext context) {
        return new CustomColumnConfigsFactory(metadata,
                new CustomColumnConfigsFactory.ComboBoxFieldInitializer(context, Arrays.asList(INTF_ID)) {
                    @Override
                    protected void doLoadComboBoxValues(StimateRuntimeContext context, String fieldName, RecordSetPageInfo pageInfo, String query,
                                                        AsyncCallback<RecordValue[]> callback) {
                        // If the active id or the object type is missing, a NullPointerException
                        // is thrown before any request is built.
                        Preconditions.checkNotNull(context.getActiveId());
                        Preconditions.checkNotNull(context.getObjType());
                        // GetWPFieldValues receives the active row id and the object type, and the
                        // typed query text is passed along with the request.
                        RpcRequest request =new RpcRequest("config", "GetWPFieldValues");
                        request.addParameter("ID", context.getActiveId());
                        request.addParameter("ObjType", context.getObjType());
                        WorkplaceRpc.Async
                                .getComboBoxValues(request, query, callback);
                    }
                }){
            @Override
            public RecordSetGridCell createRenderingCell(ColumnMetadata metadata) {
                if (metadata.getFieldName().equals(IMAGE)) {
                    return new RecordSetGridCell(metadata) {
                        @Override
                        public void render(Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
                            // A null value or null text leaves the cell empty.
                            if (value != null && value.getText() != null) {
                                base64IconCell.render(context, value.getText(), sb);
                            }
                        }
                    };
                }
                else if (metadata.getFieldName().equals(CAPTION)) {
                    return new RecordSetGridCell(metadata) {
                        @Override
                        public void render(Cell.Context context, RecordValue value, SafeHtmlBuilder sb) {
                            // Indent the caption according to the section's nesting depth
                            RecordValue deepValue = getRecord(context).get(DEEP);
                            // A missing or empty Deep value counts as 0. Otherwise the text is
                            // parsed with Integer.valueOf, which throws NumberFormatException on
                            // non-numeric text. For example, "2" gives 2 * 15 = 30 px.
                            int deep = deepValue != null && !Strings.isNullOrEmpty(deepValue.getText()) ? Integer.valueOf(deepValue.getText()) : 0;
                            // The spacer div is written before the normal caption rendering, so
                            // the text starts after the indent.
                            sb.append(template.deepMargin(String.valueOf(deep * DEEP_MARGIN)));
                            super.render(context, value, sb);
                        }
                    };
                }
                // Every column other than Image and Caption uses the factory's default rendering.
                return super.createRenderingCell(metadata);
            }
        };
    }

    @Override
    public void reloadAll() {
        // Reloading waits until a master row is active, because every RPC call above passes the
        // master active id.
        if (getContext().getMasterActiveId() != null)
            super.reloadAll();
    }

    public interface Templates extends XTemplates {
        /**
         * An empty inline-block div whose width in pixels is the indent computed in the Caption
         * cell.
         */
        @XTemplate("<div style=\"display: inline-block; width:{width}px;\"></div>")
        SafeHtml deepMargin(String width);
    }

    public interface I18n extends Messages {
        /**
         * These default texts are used unless a localized resource overrides them.
         */
        @DefaultMessage("Загрузить картинку")
        String loadImage();

        @DefaultMessage("Сохранить картинку")
        String saveImage();

        @DefaultMessage("Сохранение картинки...")
        String savingImage();

        @DefaultMessage("Загрузка картинки")
        String loadingImage();

        @DefaultMessage("Файл не найден")
        String fileNotFoundError();
    }
}
