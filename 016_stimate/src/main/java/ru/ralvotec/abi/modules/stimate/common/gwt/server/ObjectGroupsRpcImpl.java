/*
 * Spring-registered RPC service for object group trees that delegates to two gateways. Group tree
 * reads and filtered group loads go to ObjectGroupsGateway. A single generic request whose answer
 * is a list of tree items is sent through StimateCommonGateway.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.common.ObjectGroupsGateway;
import ru.ralvotec.abi.gateway.common.StimateCommonGateway;
import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.ObjectGroupsRpc;

@Service
public class ObjectGroupsRpcImpl implements ObjectGroupsRpc {

  @Autowired
  private ObjectGroupsGateway gateway;

  @Autowired
  private StimateCommonGateway commonGateway;

  @Override
  public ObjectGroups getGroupTree(RpcRequest request) {
    return gateway.getGroupTree(request);
  }

  @Override
  public TreeItem[] executeRequestWithTreeItemsResult(String path, RpcRequest request) {
    // Wraps the single request in a one-element immutable list, because the common gateway sends a
    // batch of commands, and asks for the reply to be read as a TreeItem array.
    return commonGateway.sendCommandsWithResult(TreeItem[].class, Collections.singletonList(request), path);
  }

  @Override
  public ObjectGroups loadFilteredObjectGroups(String module, String sectionId, String objType, String filter) {
    return gateway.getFilteredObjectGroups(module, sectionId, objType, filter);
  }

}
