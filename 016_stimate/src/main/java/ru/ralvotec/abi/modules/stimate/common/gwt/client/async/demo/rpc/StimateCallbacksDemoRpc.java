/*
 * GWT RPC service interface, served at the relative path StimateCallbacksDemo.rpc, with one method
 * that runs a program by id and returns a StimateAsyncResponse wrapping the demo model. The Async
 * constant holds the generated client proxy only when the code runs as a GWT client. Elsewhere it
 * is null, so only client code may use it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.demo.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.shared.StimateCallbacksDemoModel;

@SuppressWarnings("unused")
@RemoteServiceRelativePath(value = "StimateCallbacksDemo.rpc")
public interface StimateCallbacksDemoRpc extends RemoteService {
    /**
     * Server-side signature. Clients call it through Async, which delivers this return value to a
     * callback.
     */
    StimateAsyncResponse<StimateCallbacksDemoModel> executeAblProgram(int programId);

    StimateCallbacksDemoRpcAsync Async = GWT.isClient() ? GWT.<StimateCallbacksDemoRpcAsync>create(StimateCallbacksDemoRpc.class) : null;
}
