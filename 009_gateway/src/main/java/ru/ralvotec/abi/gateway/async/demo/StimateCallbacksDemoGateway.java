package ru.ralvotec.abi.gateway.async.demo;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.shared.StimateCallbacksDemoModel;

public interface StimateCallbacksDemoGateway {

    /**
     * @return StimateCallbacksDemoModel, encapsulates responses of ABL program
     */
    StimateAsyncResponse<StimateCallbacksDemoModel> beginExecuteAblProgram(int referenceId);
    /**
     * Finishes by request id instead of by a response node, unlike the other gateways.
     */
    StimateAsyncResponse<StimateCallbacksDemoModel> endExecuteAblProgram(String requestId);
}
