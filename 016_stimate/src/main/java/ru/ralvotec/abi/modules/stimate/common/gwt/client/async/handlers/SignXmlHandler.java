/*
 * Signs an XML document through the browser extension for a ("sign", "SignXML") intermediate
 * response. The certificate serial, the Name value passed to the request as its XPath argument,
 * and the XML content are read from the parameters. The signed XML comes back together with a
 * success marker. A parameter check failure and an extension error both resume through the same
 * callback with an "Error" entry instead.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.common.gwt.client.browser.extension.BrowserExtension;
import ru.ralvotec.common.gwt.client.browser.extension.params.FssXmlDSignParams;
import ru.ralvotec.common.gwt.client.browser.extension.params.Result;

public class SignXmlHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("sign", "SignXML");

  private static final String PARAM_SERIAL = "Serial";
  private static final String PARAM_XPATH = "Name";
  private static final String PARAM_XML = "XMLParams";

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }

  @Override
  public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();

    // All three keys must be present; if any one is missing, no request is sent and the handler
    // resumes with an error at once.
    if (!params.containsKey(PARAM_SERIAL) || !params.containsKey(PARAM_XPATH) || !params.containsKey(PARAM_XML)) {
      doErrorCallback(callback, "Error: invalid parameters.");
      return;
    }

    String serialNumber = params.get(PARAM_SERIAL).asString();
    String xPath = params.get(PARAM_XPATH).asString();
    // XMLParams is expected to be a map whose "CONTENT" entry holds the document text.
    String xml = params.get(PARAM_XML).asMap().get("CONTENT").asString();

    BrowserExtension.get().sendRequest(FssXmlDSignParams.create(serialNumber, xml, xPath))
            .then((Result response) -> {
              Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
              // Success is signalled by "Result" = "1" next to the signed document under "xml".
              resumeParams.put("Result", new StimateIntermediateResponseParameter("1"));
              resumeParams.put("xml", new StimateIntermediateResponseParameter(response.result));

              callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));

              return null;
            })
            .catch_((Object error) -> {
              // The rejection value is cast to String, so the extension is expected to reject with
              // a text message.
              doErrorCallback(callback, ((String) error));

              return null;
            });
  }

  /**
   * Errors are delivered through onComplete, not a separate failure path, so the caller tells them
   * apart only by the "Error" key.
   */
  private void doErrorCallback(StimateIntermediateResponseHandlerCallback callback, String message) {
    Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
    resumeParams.put("Error", new StimateIntermediateResponseParameter(message));

    callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
  }
}
