/*
 * Starts an ABL program by id through StimateCallbacksDemoGateway and returns the gateway's
 * asynchronous response carrying a StimateCallbacksDemoModel, with no processing of its own.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.async.demo.StimateCallbacksDemoGateway;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.shared.StimateCallbacksDemoModel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo.rpc.StimateCallbacksDemoRpc;

/**
 * Серверный сервис для демонстрации Stimate "callbacks".
 */
@Service
public class StimateCallbacksDemoRpcImpl implements StimateCallbacksDemoRpc {

  @Autowired
  private StimateCallbacksDemoGateway gateway;

  @Override
  public StimateAsyncResponse<StimateCallbacksDemoModel> executeAblProgram(int progId) {
    return gateway.beginExecuteAblProgram(progId);
  }

}
