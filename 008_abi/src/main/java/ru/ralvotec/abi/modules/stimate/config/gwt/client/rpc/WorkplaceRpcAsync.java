/*
 * Client-side asynchronous twin of WorkplaceRpc: each method takes the same arguments plus an
 * AsyncCallback typed to that method's return value, with Void where nothing is returned. Calls
 * return at once and the result or failure arrives later in the callback, so dependent work must
 * continue inside it. Instances come from WorkplaceRpc.Async.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface WorkplaceRpcAsync {

    void getGridMetadata(String tableName, AsyncCallback<SimpleTableMetadata> tableMetadataAsyncCallback);

    void getComboBoxValues(RpcRequest req, String tblName, AsyncCallback<RecordValue[]> callback);

    void getWorkplaceSections(String [] orderIds, String filter, AsyncCallback<RecordSet> callback);

    void createWorkplaceSection(String clsid, String crossId, RecordSet vals, AsyncCallback<RecordSet> callback);

    void updateWorkplaceSection(String id, String crossId, RecordSet vals, AsyncCallback<RecordSet> callback);

    void getWorkplaceSectionImage(String crossId, AsyncCallback<DeferredFileInfo> callback);

    /**
     * Void callbacks receive null on success, so only completion or failure carries meaning.
     */
    void saveWorkplaceSectionImage(String id, String imgTempId, AsyncCallback<Void> callback);

    void updateWorkplace(RpcRequest req, String[] attrValues, AsyncCallback<RecordSet> recordSetAsyncCallback);

    void deleteWorkplace(RpcRequest[] reqs, String[] ids, AsyncCallback<Void> voidAsyncCallback);
    
}
