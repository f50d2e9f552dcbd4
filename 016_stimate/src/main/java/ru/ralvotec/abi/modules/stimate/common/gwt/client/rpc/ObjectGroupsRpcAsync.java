/*
 * Asynchronous mirror of ObjectGroupsRpc. Each method keeps the same parameters and adds a
 * callback typed with the matching return value, so signatures here must change together with that
 * interface.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.TreeItem;

public interface ObjectGroupsRpcAsync {

    void getGroupTree(RpcRequest requsest, AsyncCallback<ObjectGroups> callback);

    void executeRequestWithTreeItemsResult(String path, RpcRequest request, AsyncCallback<TreeItem[]> callback);

    void loadFilteredObjectGroups(String module, String sectionId, String objType, String filter, AsyncCallback<ObjectGroups> callback);
}
