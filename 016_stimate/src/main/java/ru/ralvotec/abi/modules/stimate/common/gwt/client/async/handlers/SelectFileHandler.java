/*
 * Opens an upload dialog for a "SelectFile" request from the programs group. When the dialog
 * hides, it resumes the dispatch with result "0" if the user cancelled, or result "1" and the
 * uploaded file's details otherwise. The details follow the single-file layout described on the
 * class.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.UploadFileDialog;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

/*
 * Result for a single file ("1"):
 * index = "1"
 * fileName = name of the uploaded file
 * RCDATA = "deferredFile:" + id
 */
class SelectFileHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "SelectFile");

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }
  

  @Override
  public void handle(String dispatchSessionId, final StimateIntermediateResponse callbackResponse,
      final StimateIntermediateResponseHandlerCallback callback) {
    
    UploadFileDialog dlg = new UploadFileDialog();
    dlg.addDialogHideHandler(event -> {
      Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
      // The hide event's source is the upload dialog itself, so its cancel state and upload
      // results are read from it.
      UploadFileDialog source = (UploadFileDialog)event.getSource();
      resumeParams.put("result", new StimateIntermediateResponseParameter(source.isCancelled() ? "0" : "1"));
      // A cancelled dialog sends only the result entry.
      if (!source.isCancelled()) {
        resumeParams.put("index", new StimateIntermediateResponseParameter("1"));
        resumeParams.put("fileName", new StimateIntermediateResponseParameter(source.getFileName()));
        // Example: a deferred id of 42 is sent as "deferredFile:42".
        resumeParams.put("RCDATA", new StimateIntermediateResponseParameter("deferredFile:" + source.getDeferredId()));
      }
      // Completed on every hide, whether or not the upload was cancelled.
      callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    });
    dlg.show();
  }
}
