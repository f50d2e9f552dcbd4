/*
 * Drives the shared StimateProgressBar singleton from "programs"/"ChangeStatusProgress" responses.
 * A Count parameter sets the total. An optional Title adds it as a single section, activates
 * section 0 and shows the bar. Index, defaulting to 0, then updates progress. A response without
 * Count hides the bar. Every path completes the callback with an empty map.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

public class ChangeStatusProgressHandler implements StimateIntermadiateResponseHandler {

    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "ChangeStatusProgress");

    @Override
    public void handle(String dispatchSessionId,
                       StimateIntermediateResponse intermediateResponse,
                       StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        StimateProgressBar pBar = StimateProgressBar.getInstance();
        // The absence of Count is the signal to hide. For example, Count 10, Title "X" and Index 3
        // give setCount(10), section "X" activated and shown, then updateProgress(3).
        if (params.containsKey("Count")) {
            int count = params.get("Count").asInt();
            pBar.setCount(count);
            // Only a response carrying Title adds a section and shows the bar. Later updates
            // without it only move the progress.
            if (params.containsKey("Title")) {
                String title = params.get("Title").asString();
                pBar.addSections(Collections.singletonList(params.get("Title").asString()));
                pBar.setActiveSection(0);
                pBar.show();
            }

            // A missing Index resets progress to 0.
            int index = params.containsKey("Index") ? params.get("Index").asInt() : 0;
            pBar.updateProgress(index);
        } else {
            StimateProgressBar.getInstance().hide();
        }

        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
