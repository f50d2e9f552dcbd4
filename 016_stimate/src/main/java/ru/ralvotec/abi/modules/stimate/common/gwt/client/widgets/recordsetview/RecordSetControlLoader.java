/*
 * Supplies the buffered loader with records from the server in two ways: a page by offset and
 * count, or a set of given record ids. Both build their requests from the control's data loader
 * and pass the replies to callback classes that expand the records and report back.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.function.Function;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;

class RecordSetControlLoader extends StimateBufferedLoader {

    final RecordSetControl control;

    RecordSetControlLoader(final RecordSetControl control, Function recordIdProvider) {
        super(recordIdProvider);
        this.control = control;
    }

    @Override
    public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
        RpcRequest request = control.getDataLoader()
                .createGetRecordsRequest()
                .addCommandContent("First", offset)
                .addCommandContent("Count", count);
        // "First" and "Count" carry the offset and page size, so load(100, 50, cb) asks for
        // records 100 to 149.
        TableRpc.Async.sendCommandReturnRecordSetWrapper(request, new RecordSetControlLoaderCallback(this, callback));
    }

    @Override
    public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
        // The "^" prefix is sent only outside detail views and when the context's prefix flag is
        // on; otherwise null is passed.
        TableRpc.Async.getRecordsById(
                control.getDataLoader().createRefreshRequest(),
                control.getDataLoader().createGetRecordsRequest(),
                recordsId.toArray(new String[0]),
                control.getContext().isDetailization() || !control.getContext().isUsePrefixOnGetRecord() ? null : "^",
                new RecordSetControlLoaderIdsCallback(this, callback));
    }
}
