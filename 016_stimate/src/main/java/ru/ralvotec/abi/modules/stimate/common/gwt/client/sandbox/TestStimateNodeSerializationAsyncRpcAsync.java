/*
 * Callback form of TestStimateNodeSerializationAsyncRpc that GWT.create returns: getNodeAsync
 * hands the wrapped response to the callback instead of returning it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;

public interface TestStimateNodeSerializationAsyncRpcAsync {

	<T extends BaseStimateModel> void getNodeAsync(AsyncCallback<StimateAsyncResponse<T>> callback);

}
