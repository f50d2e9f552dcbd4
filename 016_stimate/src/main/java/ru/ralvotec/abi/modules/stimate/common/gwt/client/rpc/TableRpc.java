/*
 * Declares the GWT RPC contract for table data. Its methods send one RpcRequest or an array of
 * them and return nothing, a RecordSet or a RecordSetWrapper, and some variants wrap the result in
 * StimateAsyncResponse. Clients call it through the Async constant.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetWrapper;

@RemoteServiceRelativePath("TableRpc.rpc")
public interface TableRpc extends RemoteService {
    // Client-side proxy; null when not running in the browser
    TableRpcAsync Async = (TableRpcAsync) (GWT.isClient() ? GWT.create(TableRpc.class) : null);

    /**
     * create and sendCommandsReturnRecordSet have the same parameters and return type, so only the
     * method name tells the server which call is meant.
     */
    RecordSet create(RpcRequest[] requests);

    void sendCommands(RpcRequest[] requests);

    RecordSet sendCommandsReturnRecordSet(RpcRequest[] requests);

    void sendCommand(RpcRequest request);

    RecordSet sendCommandReturnRecordSet(RpcRequest request);

    StimateAsyncResponse<RecordSet> sendCommandReturnRecordSetAsync(RpcRequest request);

    RecordSetWrapper sendCommandReturnRecordSetWrapper(RpcRequest request);

    RecordSetWrapper sendCommandsReturnRecordSetWrapper(RpcRequest[] requests);

    /**
     * Only a single-request form returns a wrapped RecordSetWrapper; there is no array-taking
     * variant of it.
     */
    StimateAsyncResponse<RecordSetWrapper> sendCommandReturnRecordSetWrapperAsync(RpcRequest request);

    /**
     * The refresh request finds each id, with the optional prefix before it, and the second
     * request fetches the records found.
     */
    RecordSetWrapper getRecordsById(RpcRequest refreshRequest, RpcRequest getRecordsRequest, String[] recordIds, String prefix);
}
