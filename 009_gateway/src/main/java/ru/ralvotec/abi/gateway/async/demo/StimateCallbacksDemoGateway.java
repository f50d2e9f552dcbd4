package ru.ralvotec.abi.gateway.async.demo;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.shared.StimateCallbacksDemoModel;

public interface StimateCallbacksDemoGateway {

    /**
     * @return StimateCallbacksDemoModel, encapsulates responses of ABL program
     */
    StimateAsyncResponse<StimateCallbacksDemoModel> beginExecuteAblProgram(int progId);
    /**
     * Finishes from the response text instead of a response node, unlike the other gateways.
     */
    StimateAsyncResponse<StimateCallbacksDemoModel> endExecuteAblProgram(String response);
}
