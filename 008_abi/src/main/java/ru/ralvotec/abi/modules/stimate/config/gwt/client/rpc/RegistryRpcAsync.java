/*
 * Callback twin of RegistryRpc: each method keeps the synchronous arguments in order and adds an
 * AsyncCallback that receives the result or the failure later. Void callbacks only signal
 * completion.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.RegEntryInfoDataType;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

public interface RegistryRpcAsync {
    void saveRegEntryInfoFile(final String nodePath, final String fileName, final String diffJson,
                              final AsyncCallback<Void> callback);

    void getRegEntryInfoFile(String entryName, String selectedExport,
                             AsyncCallback<DeferredFileInfo> callback);

    void getRegEntryGridMetadata(AsyncCallback<SimpleTableMetadata> async);

    /**
     * Arguments map by position: nodePath, keyName, token and storeToken fill nodePath,
     * attributeName, originalValue and updatedValue.
     */
    void updateRegEntryInfo(String nodePath, String keyName, String token, String storeToken,
                            RegEntryInfoDataType type, RecordSet template, AsyncCallback<RecordSet> async);

    void sendCommandsReturnRecordSet(RpcRequest[] rpcRequests,
                                     AsyncCallback<RecordSet> async);

    void exportRegNode(String nodePath, String fileName, String format,
                       AsyncCallback<DeferredFileInfo> callback);

    /**
     * sessionId fills the position that debugFileName holds in the synchronous method.
     */
    void importRegNode(String nodePath, String sessionId, AsyncCallback<Void> callback);

}
