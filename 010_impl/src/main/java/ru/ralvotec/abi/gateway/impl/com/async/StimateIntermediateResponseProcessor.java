/*
 * Contract for turning a com-server reply into an asynchronous intermediate response.
 * Implementations are chosen by Spring qualifier, as StimateIntermediateResponsePostProcessor does
 * when it dispatches between the json and binary ones.
 */
package ru.ralvotec.abi.gateway.impl.com.async;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;

public interface StimateIntermediateResponseProcessor {
	public <M> StimateAsyncResponse<M> process(StimateResponse stimateResponse,
			StimateIntermediateResponse intermediateResponse, StimateAsyncCallContext callContext,
			String dispatchSessionId);
}
