/*
 * Contract for one intermediate-response handler: handle must finish by calling the callback's
 * onComplete or onFailure, and getKey gives the key it is registered and looked up under.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;

public interface StimateIntermadiateResponseHandler {
	void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
                StimateIntermediateResponseHandlerCallback callback);

	StimateIntermediateResponseHandlerKey getKey();
}
