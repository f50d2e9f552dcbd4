/*
 * Starts a download of a deferred file whose id arrives in the RCDATA parameter of a
 * "SavDocPictures" response from the cellobj group. It then resumes the dispatch with an empty
 * parameter straight away.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.common.io.deferred.gwt.client.DeferredFilesUtils;

public class SavDocPicturesHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("cellobj", "SavDocPictures");

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }

  @Override
  public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
      StimateIntermediateResponseHandlerCallback callback) {
    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
    // Without RCDATA nothing is downloaded, yet the dispatch is still resumed below.
    if (params.containsKey("RCDATA")) {
      DeferredFilesUtils.download(params.get("RCDATA").asString());
    }
    // Completion does not wait for the download to finish.
    callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
  }
  
}
