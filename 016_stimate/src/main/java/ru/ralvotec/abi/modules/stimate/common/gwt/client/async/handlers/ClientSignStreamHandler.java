/*
 * Handles "sign"/"ClientSignStream" by asking the browser extension for a detached CMS signature
 * of the RCDATA payload with the certificate named by Serial. The server is resumed with Value
 * holding the result, or with Error holding a message. Serial and CONTENT must be non-empty, and
 * the extension must be installed. Each failed check completes the callback with an Error at once.
 * The workspace is masked while the extension request is pending and unmasked on both outcomes.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.SignParams;

public class ClientSignStreamHandler implements StimateIntermadiateResponseHandler {
    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("sign", "ClientSignStream");

    /**
     * Fetched once per handler instance and reused for every response it handles.
     */
    private final BrowserExtension browserExtension = BrowserExtension.get();

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }

    @Override
    public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
        String serial = intermediateResponse.getParams().get("Serial").asString();
        String documentData = intermediateResponse.getParams().get("CONTENT").asString();

        if (Strings.isNullOrEmpty(serial)) {
            doErrorCallback(callback, "Не указан серийный номер сертификата.");
            return;
        }

        // CONTENT is only checked for emptiness here. The data actually signed is read from RCDATA
        // below.
        if (Strings.isNullOrEmpty(documentData)) {
            doErrorCallback(callback, "Не указан документ для подписи.");
            return;
        }

        if (!browserExtension.checkInstalled()) {
            // The error text comes from the extension's installation info.
            doErrorCallback(callback, browserExtension.getInstallationInfo().getText());
        } else {
            Mask.mask(Application.getWorkspace().asWidget(), "Подписание документа...");

            String documentBase64 = intermediateResponse.getParams().get("RCDATA").asString();
            // The request completes asynchronously, so handle returns before either branch runs.
            browserExtension.sendRequest(SignParams.createCmsDetached(serial, documentBase64))
                    .then(result -> {
                        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
                        resumeParams.put("Value", new StimateIntermediateResponseParameter(result.result));
                        // The server is resumed before the mask is removed.
                        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
                        Mask.unmask(Application.getWorkspace().asWidget());
                        return null;
                    })
                    .catch_(error -> {
                        Mask.unmask(Application.getWorkspace().asWidget());
                        // The rejection value is cast to String and sent as the Error message.
                        doErrorCallback(callback, (String) error);
                        return null;
                    });
        }
    }

    /**
     * Builds a reply holding only {"Error": message}, so the server can tell it apart from the
     * Value reply of a successful signing.
     */
    private void doErrorCallback(StimateIntermediateResponseHandlerCallback callback, String message) {
        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
        resumeParams.put("Error", new StimateIntermediateResponseParameter(message));
        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    }
}
