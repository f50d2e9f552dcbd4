/*
 * Lets the user pick a folder for a "SelectFolder" request from the ABLUtils group, preselecting
 * the path given in the optional FileName parameter. A selection stores Path and Result "1" in a
 * map shared by the two handlers. Hiding the dialog resumes the dispatch with that map, which
 * stays empty when nothing was picked.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.vfs.SelectFolderDialog;

public class SelectFolderHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("ABLUtils", "SelectFolder");

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }
  @Override
  public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
      final StimateIntermediateResponseHandlerCallback callback) {
    Map<String, StimateIntermediateResponseParameter> respParams = intermediateResponse.getParams();
    // A missing FileName key is treated like an empty value.
    String filePath = respParams.containsKey("FileName") ? respParams.get("FileName").asString() : null;
    SelectFolderDialog dialog = new SelectFolderDialog();
    // A missing or empty path leaves the dialog without a context value.
    dialog.setContexValue(null, Strings.isNullOrEmpty(filePath) ? null : new RecordValue(null, filePath));
    // Filled by the selection handler and read by the hide handler, so only a selection made
    // before the dialog hides is reported.
    Map<String,StimateIntermediateResponseParameter> params = new HashMap<>(0);
    dialog.addSelectionHandler(e -> {
      // A later selection overwrites Path, so the last one wins.
      params.put("Path", new StimateIntermediateResponseParameter(e.getSelectedItem().getText()));
      params.put("Result", new StimateIntermediateResponseParameter("1"));
    });
    // Runs on every hide, so the dispatch is resumed even when the map is still empty.
    dialog.addDialogHideHandler((e) -> callback.onComplete(new StimateIntermediateResponseParameter(params)));
    dialog.show();
  }
}
