/*
 * GWT-RPC service at StimateCallback.rpc that either continues a request or forces it to complete,
 * identified by a ResumeRequest. resumeRequest returns a StimateAsyncResponse whose payload type
 * the caller chooses.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;
import ru.ralvotec.common.gwt.client.rpc.serialization.SerializationPolicyExtender;
import ru.ralvotec.common.gwt.client.rpc.serialization.Whitelist;

/**
 * Node appears in none of the method signatures, so it is named here in the Whitelist annotation
 * for this interface.
 */
@Whitelist(include = "ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateAsyncRpc", value = {Node.class})
@RemoteServiceRelativePath("StimateCallback.rpc")
public interface StimateAsyncRpc extends RemoteService, SerializationPolicyExtender {

    public static final StimateAsyncRpcAsync Async = GWT.isClient() ? (StimateAsyncRpcAsync) GWT.create(StimateAsyncRpc.class) : null;

    <T extends BaseStimateModel> StimateAsyncResponse<T> resumeRequest(ResumeRequest request);

    void forceCompleteRequest(ResumeRequest request);

}
