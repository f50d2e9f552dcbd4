/*
 * Handles the client/exit request. It resumes the server step with an empty result, then logs the
 * user out half a second later through ClientSecurity.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.common.gwt.client.util.Timers;

/**
 * Перехватывает события от CommonIntermediateResponse на выход из системы.
 *
 */
public class ExitHandler implements StimateIntermadiateResponseHandler {
	private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("client", "exit");
	
	public ExitHandler() {
	}

	@Override
	public StimateIntermediateResponseHandlerKey getKey() {
		return KEY;
	}

	@Override
	public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
		// The step is completed first and carries no data back.
		callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
		// Logout runs on a 500 ms timer rather than inline, so it happens only after handle and
		// the completion call have returned.
		Timers.schedule(500, () -> ClientSecurity.get().logout());
	}

}
