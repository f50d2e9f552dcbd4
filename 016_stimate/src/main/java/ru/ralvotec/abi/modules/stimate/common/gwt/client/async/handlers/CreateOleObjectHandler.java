/*
 * Answers the "programs"/"CreateOleObject" intermediate response at once, without any asynchronous
 * work. When the "name" parameter equals "crypto.GOSTSoapXml", it resumes with a map holding
 * Result "7". For any other name, or no name at all, it resumes with the EMPTY parameter. The
 * callback is completed exactly once per handle call, before handle returns.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

class CreateOleObjectHandler implements StimateIntermadiateResponseHandler {

    /**
     * getKey returns this same constant instance on every call, pairing the "programs" group with
     * the "CreateOleObject" action.
     */
    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "CreateOleObject");

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse callbackResponse, final StimateIntermediateResponseHandlerCallback callback) {
        final Map<String, StimateIntermediateResponseParameter> params = callbackResponse.getParams();
        // containsKey is tested first, so a response without "name" takes the EMPTY branch instead
        // of calling asString on a null parameter.
        if (params.containsKey("name") && params.get("name").asString().equals("crypto.GOSTSoapXml")) {
            Map<String,StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
            // The resume value is a one-entry map, {Result: "7"}, wrapped as a single parameter.
            resumeParams.put("Result", new StimateIntermediateResponseParameter("7"));
            callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
        } else {

            callback.onComplete(StimateIntermediateResponseParameter.EMPTY);

        }
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
