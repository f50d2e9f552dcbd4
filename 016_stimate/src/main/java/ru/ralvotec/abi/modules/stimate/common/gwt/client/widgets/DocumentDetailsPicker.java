/*
 * Picker for the characteristics of one document's content, tied to a document context and a
 * document id. The property list comes from DocumentsService.getColumnDetails. Each edit is sent
 * back through setDetailValue, and a successful edit sets the inherited modified flag before the
 * caller's callback runs.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.rpc.DocumentsService;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DocumentDetailsPicker extends BaseDetailsPicker {
    private final String docId;
    private final DocumentContext documentContext;

    /** Создание пикера характеристик содержимого документа*/
    public DocumentDetailsPicker(final DocumentContext documentContext, String docId) {
        this.documentContext = documentContext;
        this.docId = docId;
    }

    @Override
    protected void loadPropertyStore(AsyncCallback<ParamMetadata[]> callback) {
        DocumentsService.Async.getColumnDetails(documentContext, docId, callback);
    }

    @Override
    protected void setParamProperty(final StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex
            , boolean textChanged, final AsyncCallback<RecordValueFiltered> callback) {
        // The kind of change is chosen in order. An edited text gives "Text". Otherwise a
        // checkState that differs from the ordinal of the field's current state gives "State".
        // Anything else gives "ObjRef". For example, textChanged false, checkState 1 and a state
        // ordinal of 0 give "State".
        String type = "ObjRef";
        if (textChanged)
            type = "Text";
        else if (checkState != null && !checkState.equals(fp.getStateValue().ordinal()))
            type = "State";
        DocumentsService.Async.setDetailValue(documentContext, fp.getMetadata().getId(), type, SafeUtils.toString(checkState, "0"), id, text
                , new BaseAsyncCallback<RecordValueFiltered>() {
                    @Override
                    protected void success(RecordValueFiltered result) {
                        // The flag is set before the caller's callback runs, so the callback
                        // already sees the picker as modified. This override passes only
                        // successful results on to that callback.
                        modified = true;
                        callback.onSuccess(result);
                    }
                });
    }

}
