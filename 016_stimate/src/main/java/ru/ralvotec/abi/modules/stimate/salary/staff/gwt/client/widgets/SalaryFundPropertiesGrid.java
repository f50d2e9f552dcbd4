/*
 * Wraps a property grid that shows and edits the parameters of one object in the "amounts" module,
 * identified by parentId. The grid starts masked. load(parentId) either unmasks it and reloads, or
 * clears the values and masks it again when the id is null. Reloading sends GetObjectParamList
 * with ObjType 2710 and fills the store from the returned metadata. Each edit becomes a
 * SetObjectParamValue request carrying the same parentId.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Composite;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;

public class SalaryFundPropertiesGrid extends Composite {

    private static final String MODULE = "amounts";
    /**
     * The anonymous overrides read the parentId field only when a request is built, so load must
     * set it before calling reload.
     */
    private SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null, null, null) {
        @Override
        protected RpcRequest createSetPropertyRequest(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, String module) {
            String objRef = id;
            String value = text;
            // When both id and text are null, both become empty strings and are sent as a cleared
            // value.
            if (objRef == null && value == null) {
                objRef = "";
                value = "";
            }
            // When only the text is set, ObjRef falls back to the field's metadata ObjRef, then to
            // "0". For example, id null, text "5" and a metadata ObjRef of null send ObjRef "0"
            // with Value "5".
            if (objRef == null) {
                objRef = fp.getMetadata().getObjRef();
            }
            if (objRef == null) {
                objRef = "0";
            }
            // The same string is sent as both Value and Text, and TextChanged is encoded as 1 or
            // 0.
            final RpcRequest request = new RpcRequest(MODULE, "SetObjectParamValue")
                    .addParameter("ID", parentId)
                    .addParameter("ObjRef", objRef)
                    .addParameter("Value", value)
                    .addParameter("Text", value)
                    .addParameter("TextChanged", textChanged ? 1 : 0)
                    .addParameter("Name", fp.getMetadata().getFieldName());
            return request;
        }

        @Override
        protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, AsyncCallback<Void> callback) {
            RpcRequest request =
                    new RpcRequest(MODULE, "GetObjectParamList")
                            .addParameter("ID", parentId)
                            .addParameter("ObjType", 2710);
            StimateCommonRpc.Async.getParamsMetadata(request, new BaseAsyncCallback<ParamsMetadata>() {
                @Override
                protected void success(ParamsMetadata result) {
                    PropertyGridHelper.fillProperyStore(propertiesGrid, result.getItems(), true);
                    callback.onSuccess(null);
                }

                @Override
                protected void failure(Throwable caught) {
                    callback.onFailure(caught);
                }
            });
        }

        @Override
        protected void updateProperties(RecordValueFiltered result) {
            if (result != null) {
                // Precondition: a row must be selected. Its metadata id is stamped on the result
                // so the base update targets that row.
                result.setId(propertiesGrid.getSelectionModel().getSelectedItem().getMetadata().getId());
                super.updateProperties(result);
            }
        }
    };
    private String parentId;

    public SalaryFundPropertiesGrid() {
        initWidget(propertiesGrid);
        // Stays masked until load receives a non-null id.
        Mask.mask(this, null);
    }

    public void load(String parentId) {
        this.parentId = parentId;
        if (parentId != null) {
            Mask.forceUnmask(this);
            propertiesGrid.reload();
        } else {
            PropertyGridHelper.clearPropertiesValues(propertiesGrid);
            Mask.mask(this, null);
        }
    }
}
