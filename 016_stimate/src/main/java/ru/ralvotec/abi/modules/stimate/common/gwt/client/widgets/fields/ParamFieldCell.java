/*
 * Edits one parameter, identified by a path and its metadata id, as a cell that talks to the
 * server through StimateCommonRpc at each step. When the inherited cell has a combo box, the
 * constructor installs a proxy that loads the parameter's values by module, path and id. On each
 * successful load it rebuilds a map from each loaded value to the index the server sent with it.
 * Closing the drop-down list sends the picked value with the index found in that map, or in the
 * store before any load. Script editing, the detalization branch of the selection dialog and the
 * Enter key each adjust the inherited cell's behaviour, and Enter raises a flag that callers read
 * back through isRestartEditAfterSave.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.dom.XElement;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.ParamValues;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.FieldCompletedEditEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RpcRequestBuilder;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class ParamFieldCell extends PropertyFieldCell {
    /**
     * Server path of the parameter; every RPC in this class sends it, and
     * checkScriptHandlerMetadata requires it.
     */
    private final String path;
    /**
     * Module name passed to the value load and to the set-property request; beginEditParamProperty
     * takes only the path.
     */
    private final String module;
    /**
     * Set to true by onEnterKeyDown and left set; within this class only setRestartEditAfterSave
     * clears it.
     */
    private boolean restartEditAfterSave;
    /**
     * Maps each value from the most recent load to the index the server sent with it; null until
     * the first successful load, and replaced, not merged, on each later load.
     */
    private Map<RecordValue, Integer> lastLoadedRecordValuesIndexes;


    /**
     * Save context that adds the parameter's id, state, list index and whether its text changed to
     * the text and metadata kept by the base context.
     */
    public static class ParamSaveContext extends StimateFieldSaveSupport.SaveContext {
        private final String id;
        private final Integer state;
        private final Integer listIndex;
        private final boolean textChanged;

        public ParamSaveContext(StimateFieldMetadata metadata, String id, String text, Integer state, Integer listIndex, boolean textChanged) {
            super(text, metadata);
            this.id = id;
            this.state = state;
            this.listIndex = listIndex;
            this.textChanged = textChanged;
        }

        public String getId() {
            return id;
        }

        public Integer getState() {
            return state;
        }

        public Integer getListIndex() {
            return listIndex;
        }

        public boolean isTextChanged() {
            return textChanged;


        }
    }

    public ParamFieldCell(StimateFieldProperty property, String path) {
        this(property, path, "programs");
    }

    public ParamFieldCell(StimateFieldProperty property, String path, String module) {
        super(property.getMetadata());
        this.path = path;
        this.module = module;
        // hasComboBox comes from the inherited cell; without it no values proxy is installed, so
        // nothing fills lastLoadedRecordValuesIndexes and getIndex keeps using the store.
        if (hasComboBox) {
            this.setValuesRpcProxy(new RecordValuesRpcProxy() {
                @Override
                protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
                    // The last argument tells the server whether the metadata is of a multi-list
                    // type.
                    StimateCommonRpc.Async.getParamValues(module, path, metadata.getId(), query, StimateFieldMetadataUtils.isMultiListType(metadata), new ClientAsyncCallback<ParamValues>() {
                        @Override
                        protected void failure(Throwable caught) {
                            callback.onFailure(caught);
                        }

                        @Override
                        protected void success(ParamValues result) {
                            // The index map is rebuilt before the values reach the callback, so it
                            // already matches the list by the time an item from it can be closed
                            // up.
                            onLoadParamValues(result);
                            callback.onSuccess(result.getValues());

                        }
                    });
                }
            });
        }
    }

    @Override
    protected boolean checkScriptHandlerMetadata() {
        // editByScript sends both the path and the metadata id, so script editing needs both to be
        // present.
        return metadata != null && path != null;
    }

    @Override
    protected void editByScript(Cell.Context context, Element parent, RecordValue value, ValueUpdater<RecordValue> updater, final AsyncCallback<RecordValueFiltered> callback) {
        // Only the path and parameter id go to the server; the passed context, parent, value and
        // updater are not used.
        StimateCommonRpc.Async.beginEditParamProperty(path, metadata.getId(), new StimateAsyncResponseCallback<RecordValueFiltered>() {
            @Override
            protected void failure(Throwable caught) {
                callback.onFailure(caught);
            }

            @Override
            protected void success(StimateAsyncResponse<RecordValueFiltered> asyncResult) {
                // The caller's callback gets the result first; then a FieldCompletedEditEvent with
                // no model carries the same result to listeners.
                callback.onSuccess(asyncResult.getResult());

                RecordValueFiltered result = asyncResult.getResult();

                fireEvent(new FieldCompletedEditEvent(null, result));
            }
        });
    }

    /**
     * Sends the closed-up item's id and text with the index from getIndex, which may be null; the
     * trailing false flag is fixed here too, and the callback receives the server's filtered
     * result.
     */
    @Override
    protected void onCloseUpList(RecordValue item, final AsyncCallback<RecordValueFiltered> callback) {
        // The module is the one the cell was built with, and the state is always 0.
        StimateCommonRpc.Async.setParamPropertyAsync(RpcRequestBuilder.createSetParamPropertyRequest(module, path, metadata, item.getId(), item.getText(), 0, getIndex(item), false),
                new StimateAsyncResponseCallback<RecordValueFiltered>() {

                    @Override
                    protected void failure(Throwable caught) {
                        callback.onFailure(caught);

                    }

                    @Override
                    protected void success(StimateAsyncResponse<RecordValueFiltered> resultAsync) {
                        callback.onSuccess(resultAsync.getResult());

                    }
                });
    }

    /**
     * Pairs values and indexes by position, so the indexes array must be at least as long as the
     * values array; values equal to one another keep the index of the last one.
     */
    private void onLoadParamValues(ParamValues paramValues) {
        lastLoadedRecordValuesIndexes = new HashMap<>();
        RecordValue[] values = paramValues.getValues();
        for (int i = 0; i < values.length; i++) {
            RecordValue value = values[i];
            lastLoadedRecordValuesIndexes.put(value, paramValues.getIndexes()[i]);

        }

    }

    /**
     * Before any load, the item's position in the store is used when the cell has list selection,
     * otherwise -1; after a load, only the map lookup decides. For example, an item at store
     * position 2 with no load yet gives 2, while an item missing from the store gives -1.
     */
    private Integer getIndex(RecordValue item) {
        Integer idx;
        if (lastLoadedRecordValuesIndexes == null) {
            idx = hasListSelection() ? getStore().indexOf(item) : -1;
        } else {
            idx = lastLoadedRecordValuesIndexes.get(item);
        }

        // If idx is already null it stays null, so a value not in the last load has no index.
        if (idx != null && idx == -1) {
            // A -1 means no position and is sent as null rather than as an index.
            idx = null;
        }

        return idx;
    }

    @Override
    protected void onOkHideSelectDialog(RefBookSelectDialog.SelectionResult selectionResult, final Cell.Context context, final XElement parent, RecordValue value, ValueUpdater<RecordValue> updater) {
        // The detalization branch applies only to ParamMetadata; any other metadata goes straight
        // to the inherited handling.
        if (metadata instanceof ParamMetadata) {
            if (((ParamMetadata) metadata).isDetalization()) {
                ((ParamMetadata) metadata).setSelection(selectionResult.getSelectedItemsAsString());
                // After the selection string is stored on the metadata, a multi-select result is
                // reported as one FieldCompletedEditEvent built from the selected item, with the
                // model from lastContext rather than the passed context, and the inherited
                // handling is skipped; a single selection still runs it.
                if (selectionResult.isMultiSelect()) {
                    RecordValueFiltered rvf = new RecordValueFiltered();
                    rvf.setObjRef(selectionResult.getSelectedItem().getId());
                    rvf.setText(selectionResult.getSelectedItem().getText());
                    fireEvent(new FieldCompletedEditEvent(getModel(lastContext), rvf, true));
                    return;
                }
            }
        }
        super.onOkHideSelectDialog(selectionResult, context, parent, value, updater);
    }

    @Override
    protected StimateFieldSaveSupport<ProbableValue, StimateFieldSaveSupport.SaveContext> createSaveSupport() {
        return null;
    }

    @Override
    protected void onEnterKeyDown(Cell.Context context, final Element parent, RecordValue value, NativeEvent event, ValueUpdater<RecordValue> valueUpdater) {
        // The flag is raised before the inherited Enter handling runs, so anything that handling
        // triggers can already read it.
        restartEditAfterSave = true;
        super.onEnterKeyDown(context, parent, value, event, valueUpdater);
    }

    public boolean isRestartEditAfterSave() {
        return restartEditAfterSave;
    }

    public void setRestartEditAfterSave(boolean restartEditAfterSave) {
        this.restartEditAfterSave = restartEditAfterSave;
    }
}
