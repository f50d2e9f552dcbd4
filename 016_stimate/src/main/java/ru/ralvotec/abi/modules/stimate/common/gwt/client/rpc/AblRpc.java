/*
 * Declares the GWT-RPC service at AblRpc.rpc that runs a program by id, runs a tool program by
 * path and type with extra parameters and context data, and refreshes a program. AblRpcAsync is
 * its callback twin.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

@RemoteServiceRelativePath("AblRpc.rpc")
public interface AblRpc extends RemoteService {

    /**
     * GWT.isClient() is false in server and plain JVM code, where GWT.create cannot build the
     * proxy, so Async is null there.
     */
    public static final AblRpcAsync Async = GWT.isClient() ? (AblRpcAsync) GWT.create(AblRpc.class) : null;

    StimateAsyncResponse<String> execute(int programId);
    
    @Deprecated
    StimateAsyncResponse<Void> executeToolProgram(String path, String type, StimateIntermediateResponseParameter additionalParams, HashMap<String, String> contextData);
    
    void refreshProgram(int programId);
    
}
