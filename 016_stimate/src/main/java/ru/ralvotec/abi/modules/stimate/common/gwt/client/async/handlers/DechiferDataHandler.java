/*
 * Sends an XML payload and a serial string from an intermediate response to the browser extension
 * as an FssDecryptXmlParams request, then resumes with the outcome. handle checks its input in
 * order: both keys present, a non-empty Xml map, and a non-empty CONTENT entry. Each failure is
 * answered through doErrorCallback, and the request is sent only when all three checks pass. On
 * success the callback receives Result "1" and the extension's text under "xml"; on rejection it
 * receives the error text under "Error". Every path completes the callback once.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssDecryptXmlParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;

public class DechiferDataHandler implements StimateIntermadiateResponseHandler {

    /**
     * Pairs the "Client" group with the "DechiferData" action; getKey always returns this
     * instance.
     */
    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("Client", "DechiferData");
    private static final String PARAM_SERIAL = "Serial";
    private static final String PARAM_XML = "Xml";

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
        final Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();

        // Either key missing yields "Error: invalid parameters." and no extension request is made.
        if (!params.containsKey(PARAM_SERIAL) || !params.containsKey(PARAM_XML)) {
            doErrorCallback(callback, "Error: invalid parameters.");
            return;
        }
        // Xml arrives as a map; an empty map is rejected before its CONTENT entry is read.
        if(params.get(PARAM_XML).asMap().isEmpty()) {
            doErrorCallback(callback, "Error: empty xml.");
            return;
        }

        final String serialNumber = params.get(PARAM_SERIAL).asString();
        final StimateIntermediateResponseParameter xmlContent = params.get(PARAM_XML).asMap().get("CONTENT");
        // A map without a CONTENT entry leaves xml null, and the next check handles that the same
        // way as an empty string.
        final String xml = xmlContent == null ? null : xmlContent.asString();

        if(Strings.isNullOrEmpty(xml)) {
            doErrorCallback(callback, "Error: empty xml.");
            return;
        }

        // The callback is completed later, from then or catch_, not before handle returns.
        BrowserExtension.get().sendRequest(FssDecryptXmlParams.create(serialNumber, xml)).then((Result result) -> {
            final Map<String,StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
            resumeParams.put("Result", new StimateIntermediateResponseParameter("1"));
            // The success map looks like {Result: "1", xml: result.result}.
            resumeParams.put("xml", new StimateIntermediateResponseParameter(result.result));
            callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
            return null;
        }).catch_(error -> {
            // The rejection value is cast to String and becomes the "Error" message.
            doErrorCallback(callback, (String) error);
            return null;
        });
    }

    /**
     * Builds a single-entry map {Error: message} and completes the callback with it. Failures
     * therefore have the same shape as a success, but use the key "Error" instead of "Result".
     */
    private void doErrorCallback(final StimateIntermediateResponseHandlerCallback callback, final String message) {
        final Map<String,StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
        resumeParams.put("Error", new StimateIntermediateResponseParameter(message));
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }


}
