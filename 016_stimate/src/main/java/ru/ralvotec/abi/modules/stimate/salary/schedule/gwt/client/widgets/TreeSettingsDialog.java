/*
 * Opens a modal dialog with a property grid of work-mode parameters for one group id. The grid
 * loads its rows through ScheduleRpc.getWorkModeParams, which also supplies the dialog heading.
 * Each edit is sent to the server one at a time. The server's answer is passed back to the grid
 * and also recorded as an entry in the command content of a shared request built with the group id
 * as Mode. Pressing OK sends that accumulated request through TableRpc.sendCommand, and Cancel
 * discards it.
 */
package ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.salary.schedule.gwt.client.rpc.ScheduleRpc;

public class TreeSettingsDialog extends Dialog {

    private SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;
    /**
     * Shared by the constructor, addParamToContent and the hide handler; it gathers one content
     * entry per confirmed edit until OK is pressed.
     */
    private final RpcRequest request;
    private final String groupId;

    public TreeSettingsDialog(final String groupId) {
        this.groupId = groupId;
        setWidth(600);
        setHeight(250);

        addDialogHideHandler(this::onDialogHide);

        setHideOnButtonClick(true);
        setClosable(false);
        setModal(true);
        setPredefinedButtons(Dialog.PredefinedButton.OK, Dialog.PredefinedButton.CANCEL);
        add(createPropertyGrid());

        request = new RpcRequest("schedule", "SetWorkModeValues");
        request.addParameter("Mode", groupId);
        request.setEmptyCommand();
    }

    private void onDialogHide(DialogHideEvent event) {
        if (event.getHideButton().equals(PredefinedButton.OK)) {
            // The request carries every edit collected so far; the callback is a default
            // ClientAsyncCallback with no success logic of its own.
            TableRpc.Async.sendCommand(request, new ClientAsyncCallback<>());
        }
    }

    private SimpleStimatePropertiesGrid<StimateFieldProperty> createPropertyGrid() {
        propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null) {

            @Override
            protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
                ScheduleRpc.Async.getWorkModeParams(TreeSettingsDialog.this.groupId, new ClientAsyncCallback<ParamsMetadata>(propertiesGrid) {
                    @Override
                    protected void success(ParamsMetadata result) {
                        // Keeps the server-supplied path on the grid, then fills the store.
                        // Calling callback.onSuccess(null) tells the grid that loading has
                        // finished.
                        path = result.getPath();
                        TreeSettingsDialog.this.setHeadingHtml(result.getCaption());
                        PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), true);
                        callback.onSuccess(null);
                    }
                });
            }

            @Override
            protected void setPropertyValue(final StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, final AsyncCallback<RecordValueFiltered> callback) {
                final String fieldId = fp.getMetadata().getId();
                EditorMetadata editorMetadata = fp.getMetadata().getEditor();
                // Falls back to "-1" when there is no editor config; module then stays null.
                String objType = "-1";
                String module = null;
                Integer editStyle = null;
                if (editorMetadata != null) {
                    editStyle = editorMetadata.getEditStyle();
                    EditorConfig editorConfig = editorMetadata.getEditorConfig();
                    if (editorConfig != null) {
                        objType = editorConfig.getObjType();
                        module = editorConfig.getModule();
                    }
                }
                final String objType2 = objType;
                // A null id is sent to the server as ObjRef "0".
                final String valueId = id == null ? "0" : id;
                // When there is no editor metadata, editStyle stays null and counts as 0, no edit
                // style bits, as StimateFieldProperty.getEditStyleBitField gives it.
                RpcRequest rpcRequest = new RpcRequest("programs", editStyle == null || editStyle == 0 ? "SetParamObjectText" : "GetParamObjectText");
                rpcRequest.addParameter("module", module);
                rpcRequest.addParameter("ObjType", objType);
                rpcRequest.addParameter("ObjRef", valueId);
                rpcRequest.addParameter("Text", text);
                rpcRequest.addParameter("CheckState", checkState);
                ScheduleRpc.Async.setParamObjectText(rpcRequest, new ClientAsyncCallback<RecordValueFiltered>() {
                    @Override
                    public void onSuccess(RecordValueFiltered result) {
                        // A null ObjRef in the response falls back to the id that was sent, so the
                        // recorded entry always has a reference.
                        addParamToContent(fp.getMetadata().getShortName(), objType2,
                            result.getObjRef() == null ? valueId : result.getObjRef(), result.getText(), checkState);
                        // The result is tagged with the field's metadata id before it goes back to
                        // the grid. A non-null checkState also replaces whatever state the server
                        // returned.
                        result.setId(fieldId);
                        if (checkState != null) {
                            result.setCheckState(checkState);
                        }
                        callback.onSuccess(result);
                    }
                });
            }
        };
        // The store is loaded at build time, so the grid starts fetching before the constructor
        // finishes.
        propertiesGrid.reload();
        return propertiesGrid;
    }

    /**
     * Records one edited parameter under its short name as a map with keys DataType, Value and
     * ObjRef, plus CheckState when one is given. For example, a checked parameter with type "5"
     * produces CheckState "1", DataType "5", Value and ObjRef.
     */
    private void addParamToContent(String name, String objType, String objRef, String value, Integer checkState) {
        Map<String, String> map = new HashMap<>();
        if (checkState != null) {
            map.put("CheckState", String.valueOf(checkState));
        }
        map.put("DataType", objType);
        map.put("Value", value);
        map.put("ObjRef", objRef);
        request.getCommand().addContent(name, map);
    }
}
