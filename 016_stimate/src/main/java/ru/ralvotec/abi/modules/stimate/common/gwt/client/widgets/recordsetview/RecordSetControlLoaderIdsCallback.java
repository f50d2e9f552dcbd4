/*
 * Handles the reply to an id lookup. Unlike the page callback it implements AsyncCallback
 * directly, so failures skip any base handling, and an empty reply counts as success with no
 * records.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.Collections;

import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;
import ru.ralvotec.abi.gateway.shared.RecordUtils;

class RecordSetControlLoaderIdsCallback implements AsyncCallback<RecordSetWrapper> {
    final AsyncCallback callback;
    final RecordSetControlLoader loader;

    RecordSetControlLoaderIdsCallback(final RecordSetControlLoader loader, final AsyncCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onFailure(Throwable caught) {
        callback.onFailure(caught);
    }

    @Override
    public void onSuccess(RecordSetWrapper result) {
        if (result == null || result.getRecordSet() == null) {
            // A null wrapper or missing record set yields an empty list, not a failure.
            callback.onSuccess(Collections.emptyList());
            return;
        }
        if (loader.control.getTuner() != null) {
            loader.control.getTuner().accept(result);
        }
        // When the server's count differs from the loader's total, the new count goes to init; for
        // example, 120 known and 118 reported calls init(118).
        if (result.getRecordCount() != loader.totalSize()) {
            loader.init(result.getRecordCount());
        }
        RecordSet expandedRecordSet = RecordUtils.expandRecordSet(result.getRecordSet(), loader.control.getContext().getTableMetadata().getFields());
        callback.onSuccess(Arrays.asList((expandedRecordSet.getRecords())));
    }
}
