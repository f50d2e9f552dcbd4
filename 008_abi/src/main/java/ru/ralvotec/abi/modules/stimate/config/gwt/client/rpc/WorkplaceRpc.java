/*
 * Declares the synchronous GWT-RPC contract for workplace configuration: grid metadata, combo-box
 * values, workplace sections and their images, and updating or deleting workplaces. The service is
 * reached at the relative path WorkplaceRpc.rpc. Client code calls it through the paired
 * asynchronous interface, whose methods must match these one for one.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@RemoteServiceRelativePath("WorkplaceRpc.rpc")
public interface WorkplaceRpc extends RemoteService {

    /**
     * Holds the generated async proxy only in compiled client code; on the server GWT.isClient()
     * is false, so the field is null there.
     */
    WorkplaceRpcAsync Async = GWT.isClient() ? (WorkplaceRpcAsync) GWT.create(WorkplaceRpc.class) : null;

    SimpleTableMetadata getGridMetadata(String tableName);

    RecordValue[] getComboBoxValues(RpcRequest req, String tblName);

    RecordSet getWorkplaceSections(String [] orderIds, String filter);

    RecordSet createWorkplaceSection(String clsid, String crossId, RecordSet vals);

    RecordSet updateWorkplaceSection(String id, String crossId, RecordSet vals);

    DeferredFileInfo getWorkplaceSectionImage(String crossId);

    void saveWorkplaceSectionImage(String id, String imgTempId);
    
    RecordSet updateWorkplace(RpcRequest req, String[] attrValues);

    void deleteWorkplace(RpcRequest[] reqs, String[] ids);

}
