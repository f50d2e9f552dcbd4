/*
 * Spring-registered RPC endpoint that forwards program execution calls straight to the injected
 * AblGateway, without changing arguments or results. execute and executeToolProgram return
 * whatever asynchronous response the gateway's begin methods produce, while refreshProgram returns
 * nothing.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.abl.AblGateway;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.AblRpc;

@Service
public class AblRpcImpl implements AblRpc {

  @Autowired
  private AblGateway gateway;

  @Override
  public StimateAsyncResponse<String> execute(int progId) {
    return gateway.beginExecute(progId);
  }

  @Override
  public StimateAsyncResponse<Void> executeToolProgram(String path, String type, StimateIntermediateResponseParameter additionalParams,
      HashMap<String, String> contextData) {
    // The tool path, type, extra parameters and context map are all handed to the gateway exactly
    // as the client sent them.
    return gateway.beginExecuteToolProgram(path, type, additionalParams, contextData);
  }

  @Override
  public void refreshProgram(int progId) {
    gateway.refreshProgram(progId);
  }
}
