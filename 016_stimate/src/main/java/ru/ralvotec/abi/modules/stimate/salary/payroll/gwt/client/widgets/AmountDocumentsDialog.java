/*
 * Builds the document-picking dialog for a payroll amount field by placing a fresh
 * AmountDocumentsView inside it each time setContexValue is called. The view's document-type list
 * is filled through an RPC proxy that sends the "GetAmountDocTypes" command of the "amounts"
 * module with the current pay type and rendering id. The "Types" attribute of the reply becomes
 * the list items. The OK button starts disabled and follows the view's valid-state events.
 * getSelection reads from the view that setContexValue created, so setContexValue must run first.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.loader.ListLoadConfig;
import com.sencha.gxt.data.shared.loader.ListLoadResult;
import com.sencha.gxt.data.shared.loader.ListLoadResultBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ValidStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;

public class AmountDocumentsDialog extends CustomStimateFieldDialog {
    private SelectableView selectableView;
    private final String sectionId;
    /**
     * May be null, in which case getPayType sends a null PayType.
     */
    private final Supplier<String> payTypeProvider;
    private final Supplier<String> renderingIdProvider;

    private static final String MODULE = "amounts";

    //region ctor
    public AmountDocumentsDialog(String sectionId, Supplier<String> payTypeProvider, Supplier<String> renderingIdProvider) {
        super();
        this.renderingIdProvider = renderingIdProvider;
        this.payTypeProvider = payTypeProvider;
        this.sectionId = sectionId;
        setWidth(1000);
        setHeight(600);
        setHeadingText("Выбор документа");
        setEnabledOkButton(false);
    }
    //endregion

    //region CustomStimateFieldDialog overrided members
    @Override
    public RecordValue getSelection() {
        return selectableView.getSelection().getSelectedItem();
    }

    @Override
    public void setContexValue(Cell.Context context, RecordValue value) {
        // Keeps OK disabled until the newly built view reports a valid state.
        setEnabledOkButton(false);
        Map<String, StimateIntermediateResponseParameter> map = new HashMap<>(1);
        // With no current value the metadata map stays empty; otherwise the record id goes in as
        // "ObjRef" for the view to use.
        if(value != null) {
            map.put("ObjRef", new StimateIntermediateResponseParameter(value.getId()));
        }
        // A new view replaces the field on every call; its constructor receives this proxy and
        // starts loading the type list at once.
        selectableView = new AmountDocumentsView(sectionId, new RpcProxy<ListLoadConfig, ListLoadResult<RecordValue>>() {
            @Override
            public void load(ListLoadConfig loadConfig, final AsyncCallback<ListLoadResult<RecordValue>> callback) {
                // RenderingID is sent as null when no provider was given.
                RpcRequest request = new RpcRequest(MODULE, "GetAmountDocTypes").addParameter("PayType", getPayType()).addParameter("RenderingID", renderingIdProvider != null ? renderingIdProvider.get() : null);
                StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(request, "Types", new BaseAsyncCallback<RecordValue[]>() {
                    @Override
                    protected void success(RecordValue[] result) {
                        // The list keeps the order in which the server returned the records.
                        callback.onSuccess(new ListLoadResultBean<>(Arrays.asList(result)));
                    }
                });
            }
        }).createSelectableView(new StimateIntermediateResponseParameter(map));

        // Views that raise no valid-state events leave OK disabled, since only this handler ever
        // enables it.
        if (selectableView instanceof ValidStateChangedEvent.HasValidStateChangedEventHandlers) {
            ((ValidStateChangedEvent.HasValidStateChangedEventHandlers) selectableView).addValidStateChangedEventHandler((event) -> setEnabledOkButton(event.isValid()));
        }
        add(selectableView.asWidget());
    }
    //endregion

    //region private methods
    private String getPayType() {
        // Resolved as follows: no provider gives null, a provider returning null or "" gives "0",
        // and a provider returning "5" gives "5".
        String payType = null;
        if (payTypeProvider != null) {
            payType = payTypeProvider.get();
            if (Strings.isNullOrEmpty(payType)) {
                payType = "0";
            }
        }
        return payType;
    }

    //endregion
}
