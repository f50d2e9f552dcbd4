/*
 * Shows a modal dialog in which the user picks a document from a selectable view built from the
 * response data, and resumes the dispatch when the dialog hides. Closing with OK gives result "1",
 * plus the DocId of the selected record when there is one; any other way of closing gives an empty
 * result. The heading comes from the Title parameter, and the size is capped at 600 by 600 pixels.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.Dialog;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.ValidStateChangedEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets.AmountDocumentsView;

public class SelectDocumentHandler implements StimateIntermadiateResponseHandler {
  
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("documents", "SelectDocument");

  @Override
  public void handle(String dispatchSessionId, final StimateIntermediateResponse intermediateResponse,
      final StimateIntermediateResponseHandlerCallback callback) {

    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
    // The raw response data is wrapped as a parameter and turned into a selectable view by an
    // AmountDocumentsView built with "100" and null.
    final SelectableView sv = new AmountDocumentsView("100", null)
        .createSelectableView(new StimateIntermediateResponseParameter(intermediateResponse.getData()));
    // The selection is read from sv in the hide handler, not from this dialog.
    final AbiSelectDialog<RecordValue[]> dialog = new AbiSelectDialog<RecordValue[]>() {
      @Override
      protected RecordValue[] getSelection() {
        return null;
      }
    };
    dialog.setModal(true);
    dialog.setHideOnButtonClick(true);
    // The callback is completed from here, when the dialog hides; setHideOnButtonClick makes any
    // button close it.
    dialog.addDialogHideHandler(event -> {
      final Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
      if (event.getHideButton() == Dialog.PredefinedButton.OK) {
        resumeParams.put("result", new StimateIntermediateResponseParameter("1"));
        RecordValue selection = sv.getSelection().getSelectedItem();
        // OK with nothing selected still reports result "1", only without DocId.
        if (selection != null) {
          resumeParams.put("DocId", new StimateIntermediateResponseParameter(selection.getId()));
        }
      } else {
        resumeParams.put("result", StimateIntermediateResponseParameter.EMPTY);
      }
      callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
    });

    // Expects a Title parameter in the response.
    dialog.setHeadingText(params.get("Title").asString());
    // Views that report validity start with OK disabled, and OK is enabled only while the view
    // reports a valid state.
    if (sv instanceof ValidStateChangedEvent.HasValidStateChangedEventHandlers) {
      dialog.setEnabledOkButton(false);
      ((ValidStateChangedEvent.HasValidStateChangedEventHandlers) sv)
          .addValidStateChangedEventHandler(e -> dialog.setEnabledOkButton(e.isValid()));
    }
    dialog.setWidget(sv.asWidget());
    // Example: a 1024 by 500 root panel gives a 600px by 500px dialog.
    dialog.setSize(
        Math.min(600, RootPanel.get().getOffsetWidth()) + "px",
        Math.min(600, RootPanel.get().getOffsetHeight()) + "px");
    dialog.show();
  }

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }
}
