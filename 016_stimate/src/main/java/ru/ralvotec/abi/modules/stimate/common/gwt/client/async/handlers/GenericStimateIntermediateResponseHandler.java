/*
 * Turns a plain method into an intermediate-response handler registered under a module and token.
 * handle runs the method synchronously and reduces its outcome to one callback call: its result,
 * an empty result, or a failure.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Preconditions;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandlerMethod;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;

// Обработчик, делегирующий обработку переданному методу.
public class GenericStimateIntermediateResponseHandler extends AbstractStimateIntermediateResponseHandler {
	private final StimateIntermadiateResponseHandlerMethod method;

	public GenericStimateIntermediateResponseHandler(String module, String token, StimateIntermadiateResponseHandlerMethod method) {
		super(module, token);
		// A null method is rejected when the handler is built, with Guava's NullPointerException,
		// rather than on first use.
		Preconditions.checkNotNull(method);
		this.method = method;
	}

	@Override
	public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
					   StimateIntermediateResponseHandlerCallback callback)
	{
		try {
			StimateIntermediateResponseParameter result = this.method.handle(intermediateResponse);
			// A null return is resumed as EMPTY, so the callback never receives null.
			if (result == null)
				result = StimateIntermediateResponseParameter.EMPTY;
			callback.onComplete(result);
		} catch (Exception e) {
			callback.onFailure(e);
		}
	}
}
