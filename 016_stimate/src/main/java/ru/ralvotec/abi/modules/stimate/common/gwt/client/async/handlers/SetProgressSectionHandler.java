/*
 * Handles programs/SetProgressSection by switching the shared StimateProgressBar instance to the
 * section given by the index parameter. It then resumes at once with an empty parameter map,
 * synchronously inside handle.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

public class SetProgressSectionHandler implements StimateIntermadiateResponseHandler {
    private static final StimateIntermediateResponseHandlerKey KEY =
            new StimateIntermediateResponseHandlerKey("programs", "SetProgressSection");

    @Override
    public void handle(final String dispatchSessionId,
                       final StimateIntermediateResponse intermediateResponse,
                       final StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        // Without an index parameter, section 0 is activated, so a request with no parameters goes
        // to section 0 rather than leaving the bar unchanged.
        int index = params.containsKey("index") ? params.get("index").asInt() : 0;
        StimateProgressBar pBar = StimateProgressBar.getInstance();
        pBar.setActiveSection(index);
        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<String, StimateIntermediateResponseParameter>();
        // Resumes with an empty map rather than null, matching the other progress handlers.
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
