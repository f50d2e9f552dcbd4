/*
 * Asynchronous GWT counterpart of StimateCallbacksDemoRpc: the same method with an extra callback
 * argument, which receives the StimateAsyncResponse instead of a return value.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.shared.StimateCallbacksDemoModel;

@SuppressWarnings("unused")
public interface StimateCallbacksDemoRpcAsync {
    void executeAblProgram(int programId, AsyncCallback<StimateAsyncResponse<StimateCallbacksDemoModel>> callback);
}
