/*
 * Spring-registered RPC service that reports how many images a configuration and set contain by
 * asking the injected ResourcesGateway and returning its count unchanged.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.resorces.ResourcesGateway;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.ResourcesRpc;

@Service
public class ResourcesRpcImpl implements ResourcesRpc {

  @Autowired
  private ResourcesGateway gateway;

  @Override
  public int getImagesCount(String configId, String setId) {
    return gateway.getImagesCount(configId, setId);
  }

}
