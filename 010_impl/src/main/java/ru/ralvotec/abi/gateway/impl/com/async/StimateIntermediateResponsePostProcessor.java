/*
 * Picks the JSON or binary processor by the reply's format, then notifies every listener with the
 * result. The two delegates are injected by the qualifiers json and binary.
 */
package ru.ralvotec.abi.gateway.impl.com.async;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.core.model.StimateAsyncCallContext;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.impl.com.GatewayListener;
import ru.ralvotec.abi.gateway.impl.com.StimateResponse;

@Service
public class StimateIntermediateResponsePostProcessor implements StimateIntermediateResponseProcessor {

	@Autowired
	@Qualifier("json")
	private StimateIntermediateResponseProcessor json;

	@Autowired
	@Qualifier("binary")
	private StimateIntermediateResponseProcessor binary;

	/**
	 * Empty by default, so the loop does nothing when no listeners are registered.
	 */
	private List<GatewayListener> gatewayListeners = Collections.emptyList();

	@Override
	public <M> StimateAsyncResponse<M> process(StimateResponse stimateResponse,
			StimateIntermediateResponse intermediateResponse, StimateAsyncCallContext callContext,
			String dispatchSessionId) {
		StimateAsyncResponse<M> response;
		// Only the JSON check decides; every other reply is handled as binary.
		if (stimateResponse.isJson()) {
			response = json.process(stimateResponse, intermediateResponse, callContext, dispatchSessionId);
		} else {
			response = binary.process(stimateResponse, intermediateResponse, callContext, dispatchSessionId);
		}
		// Listeners see the delegate's response after it is built; an exception from a delegate
		// means they are not called.
		for (GatewayListener gatewayListener : gatewayListeners) {
			gatewayListener.afterIntermediateAsyncResponse(callContext, response);
		}
		return response;
	}

	@Autowired(required = false)
	public void setGatewayListeners(List<GatewayListener> gatewayListeners) {
		this.gatewayListeners = gatewayListeners;
	}

}
