/*
 * Remote service for registry settings. It saves and fetches an entry's info file, gives entry
 * grid metadata, updates one node attribute from its original value to a new value with a data
 * type, answers a batch of requests with one record set, and exports or imports a node.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.enums.RegEntryInfoDataType;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;

@RemoteServiceRelativePath("RegistryRpc.rpc")
public interface RegistryRpc extends RemoteService {
    RegistryRpcAsync Async = GWT.isClient() ? GWT.create(RegistryRpc.class) : null;

    void saveRegEntryInfoFile(String entryPath, String fileName, String sessionId);

    DeferredFileInfo getRegEntryInfoFile(String entryName, String fileName);

    SimpleTableMetadata getRegEntryGridMetadata();

    RecordSet updateRegEntryInfo(String nodePath, String attributeName, String originalValue, String updatedValue,
                                 RegEntryInfoDataType dataType, RecordSet template);

    /**
     * The whole array of requests goes in one call and yields a single RecordSet.
     */
    RecordSet sendCommandsReturnRecordSet(RpcRequest[] rpcRequests);

    DeferredFileInfo exportRegNode(final String nodePath, final String fileName, final String format);

    void importRegNode(final String nodePath, final String debugFileName);
}
