/*
 * Edits a date range in a dialog using two date fields. createSelectableView asks the server for
 * the current range of the given object, then returns a dialog view whose selection step sends the
 * edited dates back. The server answers with a value and optional text, and these become the
 * dialog's selection result. Both server exchanges are asynchronous, and every callback only reads
 * or writes the two fields.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.FieldLabel;

import java.util.Date;
import java.util.HashMap;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class DateRangeView extends CompositeLayout implements SelectableView.IsSelectableView {
    /**
     * Keys shared by the request parameters and the reply map for both the read and the save
     * commands.
     */
    private static final String END_DATE_KEY = "EndDate";
    private static final String START_DATE_KEY = "StartDate";
    private final VerticalLayoutContainer container = new VerticalLayoutContainer();
    private final DateField startDate = new DateField();
    private final DateField endDate;

    public DateRangeView() {
        container.add(new FieldLabel(startDate, "Начало"));

        endDate = new DateField();
        container.add(new FieldLabel(endDate, "Конец"));

        initWidget(container);
    }

    @Override
    public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
        // The read runs asynchronously, so the dialog can appear before the fields fill in.
        setValue(dialogMetadata.asString("ObjRef"));
        return new SelectableView() {
            @Override
            public Widget asWidget() {
                return DateRangeView.this.asWidget();
            }

            @Override
            public void getSelection(AsyncCallback<RefBookSelectDialog.SelectionResult> callback) {
                // Marked async because the selection result comes only after the save round trip.
                saveValue(callback);
            }

            @Override
            public boolean isAsync() {
                return true;
            }

            @Override
            public Size getSize() {
                return new Size(300, 150);
            }
        };
    }

    /**
     * Sends GetDateRange for the record id; any date whose key is missing from the reply leaves
     * its field unchanged.
     */
    private void setValue(String recordId) {
        RpcRequest[] requests = {
            new RpcRequest("ABLUtils", "GetDateRange").addParameter("Value", recordId)
        };
        StimateCommonRpc.Async.sendCommandsReturnHashMap(requests, null, new BaseAsyncCallback<HashMap<String, String>>() {
            @Override
            protected void success(HashMap<String, String> result) {
                if (result.containsKey(START_DATE_KEY)) {
                    startDate.setValue(StimateFormats.DATE_TEXT_FORMAT.parse(result.get(START_DATE_KEY)));
                }
                if (result.containsKey(END_DATE_KEY)) {
                    endDate.setValue(StimateFormats.DATE_TEXT_FORMAT.parse(result.get(END_DATE_KEY)));
                }
            }
        });
    }

    /**
     * Sends only the dates that are set, so an empty field is left out of the request rather than
     * sent as blank.
     */
    private void saveValue(final AsyncCallback<RefBookSelectDialog.SelectionResult> callback) {
        RpcRequest request = new RpcRequest("ABLUtils", "SetDateRange");
        if (startDate.getValue() != null) {
            request.addParameter(START_DATE_KEY, StimateFormats.DATE_TEXT_FORMAT.format(startDate.getValue()));
        }
        if (endDate.getValue() != null) {
            request.addParameter(END_DATE_KEY, StimateFormats.DATE_TEXT_FORMAT.format(endDate.getValue()));
        }
        StimateCommonRpc.Async.sendCommandsReturnHashMap(new RpcRequest[]{request}, null, new BaseAsyncCallback<HashMap<String, String>>() {
            @Override
            protected void success(HashMap<String, String> result) {
                // A reply without Value produces an empty selection result; otherwise the display
                // text is Text when present and the raw value when it is not.
                String value = result.get("Value");
                if (value != null) {
                    callback.onSuccess(new RefBookSelectDialog.SelectionResult(new RecordValue(value, result.containsKey("Text") ? result.get("Text") : value)));
                } else {
                    callback.onSuccess(new RefBookSelectDialog.SelectionResult(null));
                }
            }
        });
    }
}
