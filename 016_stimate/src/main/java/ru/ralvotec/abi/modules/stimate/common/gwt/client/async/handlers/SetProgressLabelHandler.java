/*
 * Handles programs/SetProgressLabel by setting the label of the shared StimateProgressBar instance
 * from the text parameter. It then resumes at once with an empty parameter map. No user input is
 * involved, so the callback runs synchronously inside handle.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

public class SetProgressLabelHandler implements StimateIntermadiateResponseHandler {
    private static final StimateIntermediateResponseHandlerKey KEY =
            new StimateIntermediateResponseHandlerKey("programs", "SetProgressLabel");

    @Override
    public void handle(final String dispatchSessionId,
                       final StimateIntermediateResponse intermediateResponse,
                       final StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        // A missing text parameter passes null to setLabel rather than skipping the call.
        String label = params.containsKey("text") ? params.get("text").asString() : null;
        StimateProgressBar pBar = StimateProgressBar.getInstance();
        pBar.setLabel(label);
        Map<String, StimateIntermediateResponseParameter> resumeParams =
                new HashMap<String, StimateIntermediateResponseParameter>();
        // Resumes with an empty map, not null, so the caller gets a result object that has no
        // entries.
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
