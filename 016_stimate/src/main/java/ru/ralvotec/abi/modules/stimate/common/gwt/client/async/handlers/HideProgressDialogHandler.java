/*
 * Handles programs/HideProgressDialog by hiding the shared progress bar and resuming right away
 * with an empty parameter map.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

/**
 * handler для интермедиат - месседжа HideProgressDialog.<br/>
 * <p>скрывает индикатор прогресса и продолжает выполнение.</p>
 */
public class HideProgressDialogHandler implements StimateIntermadiateResponseHandler {
	private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "HideProgressDialog");

	@Override
	public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
		// The progress bar is reached through its shared instance, not one held by this handler,
		// so the handler keeps no state of its own.
		StimateProgressBar.getInstance().hide();
		Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<String, StimateIntermediateResponseParameter>();
		// A new empty map is sent rather than the EMPTY constant, and the step carries no data
		// back.
		callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
	}

	@Override
	public StimateIntermediateResponseHandlerKey getKey() {
		return KEY;
	}
}
