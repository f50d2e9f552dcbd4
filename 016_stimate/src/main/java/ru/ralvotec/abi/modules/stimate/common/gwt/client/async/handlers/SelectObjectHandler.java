/*
 * Opens a reference-book selection dialog for a "SelectObject" request from the Client group. The
 * dialog is built from the module and objType parameters and the optional objRef, onlyView,
 * MultiSel and Selection parameters. A selection writes Result "1", ObjRef and, when several items
 * are chosen, Selection into a map shared with the hide handler. That handler resumes the dispatch
 * with the map, which stays empty when nothing was chosen.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class SelectObjectHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("Client", "SelectObject");
  
  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }
  
  @Override
  public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse,
      final StimateIntermediateResponseHandlerCallback callback) {
        
    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
    // objType and module are read without a presence check; the other keys are optional.
    String objType = params.get("objType").asString();
    String module = params.get("module").asString();
    String objRef = params.containsKey("objRef") ? params.get("objRef").asString() : null;
    // onlyView equal to "1" makes the dialog view-only, and any other value or no key leaves it
    // selectable; MultiSel turns on only when it equals "1".
    boolean selectable = params.containsKey("onlyView") ? !"1".equals(params.get("onlyView").asString()) : true;
    boolean multiSelect = params.containsKey("MultiSel") ? "1".equals(params.get("MultiSel").asString()) : false;
    String selection = params.containsKey("Selection") ? params.get("Selection").asString() : null;
    final RefBookSelectDialog dialog = new RefBookSelectDialog(module, objType, objRef, multiSelect, selectable, selection);
    final Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
    dialog.addSelectionHandler(event -> {
      resumeParams.put("Result", new StimateIntermediateResponseParameter("1"));
      RefBookSelectDialog.SelectionResult selectionResult = event.getSelectedItem();
      // ObjRef is still put when the result has no selected item, wrapping a null id.
      resumeParams.put("ObjRef", new StimateIntermediateResponseParameter(selectionResult.getSelectedItem() != null ? selectionResult.getSelectedItem().getId() : null));
      // Selection is sent only when multi-select was requested, the result is multi-select and
      // more than one item was chosen; with one item, only ObjRef is sent.
      if (multiSelect && selectionResult.isMultiSelect() && selectionResult.getSelectedItems().length > 1) {
        resumeParams.put("Selection", new StimateIntermediateResponseParameter(selectionResult.getSelectedItemsAsString()));
      }
    });
    // Every hide completes the callback, whether or not the map was filled.
    dialog.addDialogHideHandler(event -> callback.onComplete(new StimateIntermediateResponseParameter(resumeParams)));
    dialog.show();
  }
  
}
