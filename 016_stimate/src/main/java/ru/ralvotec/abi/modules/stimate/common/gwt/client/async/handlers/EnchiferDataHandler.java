/*
 * Sends XML, a serial string and certificate text from an intermediate response to the browser
 * extension as an FssEncryptXmlParams request, then resumes with the outcome. handle first
 * requires all three keys and a non-empty Xml map, then a non-empty CONTENT entry in that map. Any
 * failure is answered through doErrorCallback without sending a request. The asynchronous request
 * completes the callback with Result "1" and the extension's text under "xml", or with the
 * rejection text under "Error".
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
import ru.ralvotec.common.gwt.client.browser.extension.params.FssEncryptXmlParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;

public class EnchiferDataHandler implements StimateIntermadiateResponseHandler {

    /**
     * Pairs the "Client" group with the "EnchiferData" action; getKey always returns this
     * instance.
     */
    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("Client", "EnchiferData");
    private static final String PARAM_SERIAL = "Serial";
    private static final String PARAM_XML = "Xml";
    private static final String PARAM_X509 = "X509";

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
        final Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();

        // All three keys must be present; a single missing one yields "Error: invalid parameters."
        if (!params.containsKey(PARAM_SERIAL) || !params.containsKey(PARAM_X509) || !params.containsKey(PARAM_XML)) {
            doErrorCallback(callback, "Error: invalid parameters.");
            return;
        }
        if(params.get(PARAM_XML).asMap().isEmpty()) {
            doErrorCallback(callback, "Error: empty xml.");
            return;
        }

        final String serialNumber = params.get(PARAM_SERIAL).asString();
        // X509, like Xml, is read as a map, and its CONTENT entry holds the certificate text
        // passed to the request.
        final String x509 = params.get(PARAM_X509).asMap().get("CONTENT").asString();
        final StimateIntermediateResponseParameter xmlContent = params.get(PARAM_XML).asMap().get("CONTENT");
        // A missing CONTENT entry leaves xml null, and the check below treats that like an empty
        // string.
        final String xml = xmlContent == null ? null : xmlContent.asString();

        if(Strings.isNullOrEmpty(xml)) {
            doErrorCallback(callback, "Error: empty xml.");
            return;
        }

        // The argument order is serial, xml, x509; the callback fires later, from then or catch_.
        BrowserExtension.get().sendRequest(FssEncryptXmlParams.create(serialNumber, xml, x509)).then((Result result) -> {
            final Map<String,StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
            resumeParams.put("Result", new StimateIntermediateResponseParameter("1"));
            // The success map looks like {Result: "1", xml: result.result}.
            resumeParams.put("xml", new StimateIntermediateResponseParameter(result.result));
            callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
            return null;
        }).catch_(error -> {
            // The rejection value is cast to String and passed as the "Error" message.
            doErrorCallback(callback, (String) error);
            return null;
        });
    }

    /**
     * Wraps the message as a single-entry map {Error: message}, giving failures the same map shape
     * as a success.
     */
    private void doErrorCallback(final StimateIntermediateResponseHandlerCallback callback, final String message) {
        final Map<String,StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
        resumeParams.put("Error", new StimateIntermediateResponseParameter(message));
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }


}
