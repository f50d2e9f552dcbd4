/*
 * Handles a "PutFileStream" intermediate response from the Client group. When both the file name
 * and the RCDATA parameters are present and non-empty, it asks UserFileRpc to put the file, and
 * once that call returns it resumes the dispatch and shows a short hint. In every other case it
 * resumes at once with an empty parameter, so each path completes the callback.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.UserFileRpc;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.workspace.notifications.model.NotificationType;

public class PutFileStreamHandler implements StimateIntermadiateResponseHandler {
  /**
   * Key under which this handler is looked up; its group and action must match what the response
   * carries.
   */
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("Client", "PutFileStream");
  private static final String fileNameParameter = "FileName";
  
  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }

  @Override
  public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
      final StimateIntermediateResponseHandlerCallback callback) {
    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
    // Both keys are required; if either is missing, control falls through to the immediate
    // completion at the end.
    if (params.containsKey(fileNameParameter) && params.containsKey("RCDATA")) {
      final String filename = params.get(fileNameParameter).asString();
      String differedId = params.get("RCDATA").asString();
      // Empty or null values are treated like missing keys, so no RPC is made for them.
      if (!Strings.isNullOrEmpty(filename) && !Strings.isNullOrEmpty(differedId)) {
        UserFileRpc.Async.putFile(filename, differedId, new BaseAsyncCallback<Void>(){
          @Override
          protected void onAny(Void result, Throwable caught) {
            // The dispatch is resumed before the hint is shown, on success and on failure alike,
            // so an RPC error never leaves the caller waiting.
            callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
            // caught is null only when the put succeeded; either hint hides itself after 3000 ms.
            if (caught == null) {
              Application.hints()
              .title("Получен файл")
              .text(filename)
              .autohideAfter(3000).show();
            } else {
              Application.hints().type(NotificationType.Warning)
              .title("Произошла ошибка при получении файла")
              .text(filename)
              .autohideAfter(3000).show();
            }
          }
        });
        // Returning here keeps the fallback completion below from running a second time while the
        // RPC is still pending.
        return;
      }
    }
    callback.onComplete(StimateIntermediateResponseParameter.EMPTY);
  }
}
