/*
 * Completion signal for a handler: onComplete resumes the server request with the given
 * parameters, and onFailure force-completes it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

public interface StimateIntermediateResponseHandlerCallback {
	void onComplete(StimateIntermediateResponseParameter params);

	void onFailure(Throwable caught);
}
