/*
 * Asynchronous counterpart of AblRpc that GWT requires. Each method takes the same arguments plus
 * a callback typed with the service's return value, so the two interfaces must change together or
 * proxy generation fails.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

public interface AblRpcAsync {
    
    void execute(int programId, AsyncCallback<StimateAsyncResponse<String>> callback);

    @Deprecated
    void executeToolProgram(String path, String type, StimateIntermediateResponseParameter additionalParams, HashMap<String, String> contextData, AsyncCallback<StimateAsyncResponse<Void>> callback);
    
    void refreshProgram(int programId, AsyncCallback<Void> callback);

}
