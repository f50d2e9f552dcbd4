/*
 * A modal dialog that edits the extra properties of a staff object, which is type 2710 when
 * isMaster is set and 2035 otherwise. The grid loads parameters through getStaffObjectParams and
 * uses the returned caption as the heading. Edits are not saved one by one. Each one adds content
 * to a single pending SetStaffObjectValues command built in the constructor. Checkbox edits are
 * recorded locally, while other edits are first resolved through a "programs" SetParamObjectText
 * or GetParamObjectText call. Closing with OK sends the accumulated command through TableRpc;
 * Cancel sends nothing.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditorConfig;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc.StaffRpc;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.rpc.StaffRpcAsync;

/**
 * Диалог для настройки дополнительных свойств служебной связи или должности
 *
 */
public class SettingsDialog extends Dialog {

    private SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid;
    /**
     * Shared by all instances of the dialog.
     */
    private static final StaffRpcAsync staffRpc = StaffRpc.Async;
    private final String masterId;
    /**
     * Collects every property edit for the lifetime of the dialog and is sent once on OK.
     */
    private final RpcRequest request;
    private final String groupId;
    private final String objType;

    public SettingsDialog(String groupId, String masterId, boolean isMaster) {
        this.groupId = groupId;
        this.masterId = masterId;
        this.setWidth(600);
        this.setHeight(400);
        this.setModal(true);
        this.objType = isMaster ? "2710" : "2035";
        // With hide-on-click, both buttons close the dialog, and the hide handler decides whether
        // to send.
        addDialogHideHandler(this::onDialogHide);
        setHideOnButtonClick(true);
        setClosable(false);
        setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
        add(createPropertyGrid());
        request = new RpcRequest("staff", "SetStaffObjectValues");
        request.addParameter("ObjType", objType);
        request.addParameter("GroupId", groupId);
        request.addParameter("ObjRef", masterId);
        // setPropertyValue adds content to request.getCommand(), so this command must exist before
        // any edit is made.
        request.setEmptyCommand();
    }

    private void onDialogHide(DialogHideEvent event) {
        // Any hide other than OK, such as Cancel, discards the collected edits.
        if (event.getHideButton().equals(PredefinedButton.OK)) {
            TableRpc.Async.sendCommand(request, new BaseAsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onFailure(Throwable caught) {
                    super.onFailure(caught);
                }
            });
        }
    }

    private SimpleStimatePropertiesGrid<StimateFieldProperty> createPropertyGrid() {
        propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null) {
            @Override
            protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
                staffRpc.getStaffObjectParams(groupId, objType, masterId, new ClientAsyncCallback<ParamsMetadata>(propertiesGrid) {
                    @Override
                    protected void success(ParamsMetadata result) {
                        // path is a field of the base grid and is taken from the loaded metadata.
                        path = result.getPath();
                        setHeadingText(result.getCaption());
                        PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), true);
                        callback.onSuccess(null);
                    }
                });
            }

            @Override
            protected void setPropertyValue(final StimateFieldProperty fp, final String id, final String text, final Integer checkState, Integer listIndex, boolean textChanged, AsyncCallback<RecordValueFiltered> callback) {
                Map<String, String> map = new HashMap<>();
                // An editor config object type of 13 is treated as a checkbox; the comparison is
                // done on strings.
                boolean isCheckBox = Objects.equals(String.valueOf(13), fp.getMetadata().getEditor().getEditorConfig().getObjType());
                map.put("DataType", fp.getMetadata().getEditor().getEditorConfig().getObjType());
                if (isCheckBox) {
                    map.put("CheckState", String.valueOf(checkState));
                    // No server call is made for checkboxes: the new check state is queued and
                    // reported back to the grid at once.
                    request.getCommand().addContent(fp.getMetadata().getShortName(), map);
                    RecordValueFiltered rvf = new RecordValueFiltered();
                    rvf.setCheckState(checkState);
                    rvf.setId(fp.getMetadata().getId());
                    callback.onSuccess(rvf);
                } else {
                    // textChanged chooses between setting and only fetching the parameter text,
                    // and Text is sent only when it changed.
                    RpcRequest setRequest = new RpcRequest("programs", textChanged ? "SetParamObjectText" : "GetParamObjectText");
                    setRequest.addParameter("ObjRef", id);
                    EditorConfig ec = fp.getMetadata().getEditor().getEditorConfig();

                    setRequest.addParameter("ObjType", ec.getObjType());
                    if (!Strings.isNullOrEmpty(ec.getModule())) {
                        setRequest.addParameter("Module", ec.getModule());
                    }
                    if (textChanged) {
                        setRequest.addParameter("Text", text);
                    }
                    setRequest.addParameter("Flag", "-1");
                    StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[]{setRequest}, null, new BaseAsyncCallback<HashMap<String, String>>() {
                        @Override
                        protected void success(HashMap<String, String> result) {
                            RecordValueFiltered rvf = new RecordValueFiltered();
                            rvf.setId(fp.getMetadata().getId());
                            // Values returned by the server take precedence over the inputs. For
                            // example, a reply holding only ObjRef "57" keeps the user's text and
                            // uses ObjRef "57".
                            rvf.setObjRef(result.containsKey("ObjRef") ? result.get("ObjRef") : id);
                            rvf.setText(result.containsKey("Text") ? result.get("Text") : text);
                            // A null ObjRef is queued as "-1", and the content is queued only
                            // after the server replies.
                            map.put("ObjRef", rvf.getObjRef() == null ? "-1" : rvf.getObjRef());
                            map.put("Value", rvf.getText());
                            request.getCommand().addContent(fp.getMetadata().getShortName(), map);
                            callback.onSuccess(rvf);
                        }
                    });
                }
            }
        };
        // Loading starts as soon as the dialog is constructed, before it is shown.
        propertiesGrid.reload();
        return propertiesGrid;
    }

}
