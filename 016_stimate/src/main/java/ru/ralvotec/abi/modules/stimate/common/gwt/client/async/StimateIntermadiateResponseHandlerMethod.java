/*
 * Synchronous handler form that maps an intermediate response straight to the parameters sent back
 * on resume; registerIntermediateResponseHandler wraps it with a module and token.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

@FunctionalInterface
public interface StimateIntermadiateResponseHandlerMethod {
	StimateIntermediateResponseParameter handle(
			StimateIntermediateResponse intermediateResponse);
}
