/*
 * Handles a ("sign", "SignDialog") intermediate response by opening a SignDocumentDialog built
 * from the response parameters. In this file, completion happens only inside onDataSigned, so the
 * server side resumes only after the dialog reports signed data.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SignDocumentDialog;

public class SignDialogHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("sign", "SignDialog");

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }

  @Override
  public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
    SignDocumentDialog dialog = new SignDocumentDialog(intermediateResponse.getParams(), new SignDocumentDialog.DataSignedEvent() {
      @Override
      public void onDataSigned(String signId) {
        Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
        // The identifier from the dialog is returned under "Result"; no other key is set.
        resumeParams.put("Result", new StimateIntermediateResponseParameter(signId));

        callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
      }
    });
    dialog.show();
  }
}
