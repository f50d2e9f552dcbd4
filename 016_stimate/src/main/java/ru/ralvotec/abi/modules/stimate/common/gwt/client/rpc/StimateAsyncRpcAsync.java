/*
 * Callback form of StimateAsyncRpc. Its resumeRequest drops the BaseStimateModel bound on the type
 * variable, so callers choose the payload type freely.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;

public interface StimateAsyncRpcAsync {
    <T> void resumeRequest(ResumeRequest request, AsyncCallback<StimateAsyncResponse<T>> callback);

    void forceCompleteRequest(ResumeRequest request, AsyncCallback<Void> callback);
}
