/*
 * Handles a page reply: it runs the control's optional tuner on the wrapper, expands the record
 * set against the table's fields, passes the pending-updates flag to the control, and then hands
 * the records to the waiting callback.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;

import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;

class RecordSetControlLoaderCallback extends ClientAsyncCallback<RecordSetWrapper> {
    final AsyncCallback callback;
    final RecordSetControlLoader loader;

    RecordSetControlLoaderCallback(final RecordSetControlLoader loader, final AsyncCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    protected void failure(Throwable caught) {
        // Base handling runs first, then the loader's callback is told, so the waiting request is
        // not left open.
        super.failure(caught);
        callback.onFailure(caught);
    }

    @Override
    protected void success(RecordSetWrapper result) {
        // A null wrapper or a missing record set counts as a failure, with a built Throwable sent
        // down the same two-step failure path.
        if (result != null && result.getRecordSet() != null) {
            if (loader.control.getTuner() != null) {
                loader.control.getTuner().accept(result);
            }
            RecordSet expandedRecordSet = RecordUtils.expandRecordSet(result.getRecordSet(), loader.control.getContext().getTableMetadata().getFields());
            // The pending flag reaches the control before onSuccess delivers the records.
            loader.control.handleUpdatesPending(result.isUpdatesPending());
            callback.onSuccess(Arrays.asList(expandedRecordSet.getRecords()));
        } else {
            Throwable caught = new Throwable("Wrong response: RecordSetWrapper is " + result);
            super.failure(caught);
            callback.onFailure(caught);
        }

    }
}
