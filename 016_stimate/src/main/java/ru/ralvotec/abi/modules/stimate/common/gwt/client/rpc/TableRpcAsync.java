/*
 * Gives the callback form of TableRpc used by client code. Each method keeps the name and
 * parameters of its synchronous twin and adds an AsyncCallback of that twin's return type, so both
 * interfaces must change together.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;

public interface TableRpcAsync {
    void create(RpcRequest[] requests, AsyncCallback<RecordSet> callback);

    void sendCommands(RpcRequest[] requests, AsyncCallback<Void> callback);

    void sendCommandsReturnRecordSet(RpcRequest[] requests, AsyncCallback<RecordSet> callback);

    void sendCommand(RpcRequest request, AsyncCallback<Void> callback);

    void sendCommandReturnRecordSet(RpcRequest request,
            AsyncCallback<RecordSet> callback);

    /**
     * This callback receives StimateAsyncResponse<RecordSet>, whereas sendCommandReturnRecordSet
     * delivers a bare RecordSet.
     */
    void sendCommandReturnRecordSetAsync(RpcRequest request,
            AsyncCallback<StimateAsyncResponse<RecordSet>> callback);

    void sendCommandReturnRecordSetWrapper(RpcRequest request, AsyncCallback<RecordSetWrapper> callback);

    void sendCommandsReturnRecordSetWrapper(RpcRequest[] requests, AsyncCallback<RecordSetWrapper> callback);

    void sendCommandReturnRecordSetWrapperAsync(RpcRequest request, AsyncCallback<StimateAsyncResponse<RecordSetWrapper>> callback);

    /**
     * The recordIds array and the prefix travel with both requests in one call, and the callback
     * gets a single RecordSetWrapper.
     */
    void getRecordsById(RpcRequest refreshRequest, RpcRequest getRecordsRequest, String[] recordIds, String prefix, AsyncCallback<RecordSetWrapper> callback);
}
