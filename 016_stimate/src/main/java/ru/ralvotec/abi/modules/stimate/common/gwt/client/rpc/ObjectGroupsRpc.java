/*
 * GWT-RPC service at ObjectGroupsRpc.rpc that loads object group trees, either from an RpcRequest
 * or filtered by module, section, object type and filter text. It can also run a request at a path
 * that returns tree items.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.TreeItem;

@RemoteServiceRelativePath("ObjectGroupsRpc.rpc")
public interface ObjectGroupsRpc extends RemoteService {

    /**
     * Null outside client code, because GWT.create can build the RPC proxy only in the browser.
     */
    public static final ObjectGroupsRpcAsync Async = GWT.isClient() ? (ObjectGroupsRpcAsync) GWT.create(ObjectGroupsRpc.class) : null;

    ObjectGroups getGroupTree(RpcRequest requsest);

    TreeItem[] executeRequestWithTreeItemsResult(String path, RpcRequest request);

    ObjectGroups loadFilteredObjectGroups(String module, String sectionId, String objType, String filter);

}
