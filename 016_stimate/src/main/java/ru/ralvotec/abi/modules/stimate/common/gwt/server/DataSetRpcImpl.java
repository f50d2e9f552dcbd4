/*
 * Spring-registered RPC service that answers data set metadata queries by passing the path to the
 * injected DataSetGateway and returning its SimpleTableMetadata unchanged.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.DataSetGateway;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.DataSetRpc;

@Service
public class DataSetRpcImpl extends BaseRpcServiceImpl implements DataSetRpc {

  @Autowired
  public DataSetGateway gateway;

  @Override
  public SimpleTableMetadata getDataSetMetadata(String path) {
    return gateway.getDataSetMetadata(path);
  }

}
