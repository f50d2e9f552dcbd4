/*
 * Dispatches a ("programs", "InvokeOleObject") intermediate response to a browser extension
 * operation chosen by its Name parameter. The operations are sign, encrypt or decrypt. Each
 * operation reads its arguments from the "Args" array, where every element is a map whose
 * "CONTENT" entry holds a string. It then builds the matching request and hands it to
 * sendBrowserExtensionRequest. That method turns the promise outcome into a {"Type", "Value"}
 * reply. With no Name, or an unknown one, the handler resumes at once with the empty parameter.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssDecryptXmlParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssEncryptXmlParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssXmlDSignParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.Params;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;

public class SignXmlSoapHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "InvokeOleObject");

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }

  @Override
  public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();

    if (!params.containsKey("Name")) {
      callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
      return;
    }

    String paramName = params.get("Name").asString();

    if ("sign".equals(paramName)) {
      if (!params.containsKey("Args") || !params.get("Args").isArray()) {
        return;
      }

      List<StimateIntermediateResponseParameter> paramList = params.get("Args").asList();

      // Sign takes exactly two arguments: the document first, then the certificate serial number.
      if (paramList.isEmpty() || paramList.size() != 2) {
        return;
      }

      String document = paramList.get(0).asMap().get("CONTENT").asString();
      String serialNumber = paramList.get(1).asMap().get("CONTENT").asString();

      // No XPath is given here, unlike SignXmlHandler, which passes one from its parameters.
      sendBrowserExtensionRequest(FssXmlDSignParams.create(serialNumber, document, null), callback);
    } else if ("encrypt".equals(paramName)) {
      if (!params.containsKey("Args") || !params.get("Args").isArray()) {
        return;
      }

      List<StimateIntermediateResponseParameter> paramList = params.get("Args").asList();

      // Encrypt takes exactly three arguments: document, recipient certificate, serial number.
      if (paramList.isEmpty() || paramList.size() != 3) {
        return;
      }

      String document = paramList.get(0).asMap().get("CONTENT").asString();
      String fssCertificate = paramList.get(1).asMap().get("CONTENT").asString();
      String serialNumber = paramList.get(2).asMap().get("CONTENT").asString();

      // The factory takes the serial first, so the argument order differs from the order in Args.
      sendBrowserExtensionRequest(FssEncryptXmlParams.create(serialNumber, document, fssCertificate), callback);
    } else if ("decrypt".equals(paramName)) {
      if (!params.containsKey("Args") || !params.get("Args").isArray()) {
        return;
      }

      List<StimateIntermediateResponseParameter> paramList = params.get("Args").asList();

      // Decrypt takes the same two-argument layout as sign: document, then serial number.
      if (paramList.isEmpty() || paramList.size() != 2) {
        return;
      }

      String document = paramList.get(0).asMap().get("CONTENT").asString();
      String serialNumber = paramList.get(1).asMap().get("CONTENT").asString();

      sendBrowserExtensionRequest(FssDecryptXmlParams.create(serialNumber, document), callback);
    } else {
      callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
    }
  }

  /**
   * All three operations share this reply format: "Type" is always "2", and "Value" carries the
   * extension's result string.
   */
  private void sendBrowserExtensionRequest(Params params, StimateIntermediateResponseHandlerCallback callback) {
    BrowserExtension.get().sendRequest(params)
            .then((Result response) -> {
              Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
              resumeParams.put("Type", new StimateIntermediateResponseParameter("2"));
              resumeParams.put("Value", new StimateIntermediateResponseParameter(response.result));

              callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));

              return null;
            })
            .catch_((Object error) -> {
              // On failure only "Type" is set, so the caller can detect an error by the missing
              // "Value" key.
              Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
              resumeParams.put("Type", new StimateIntermediateResponseParameter("2"));

              callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));

              return null;
            });
  }
}
