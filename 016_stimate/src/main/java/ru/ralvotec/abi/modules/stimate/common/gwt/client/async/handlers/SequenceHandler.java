/*
 * Answers a Client/SelectSequence request by showing a SequenceDialog filled from the request
 * parameters, and resumes the dispatch through the callback once the dialog is hidden. Each
 * lowercase request key is copied under the capitalized key the dialog receives. A key that is
 * absent is left out. Pressing OK sends result "1" plus every value the dialog returns. Any other
 * way of hiding the dialog passes null.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SequenceDialog;

public class SequenceHandler implements StimateIntermadiateResponseHandler {
    private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("Client", "SelectSequence");

    @Override
    public void handle(String dispatchSessionId, StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();
        HashMap<String, String> dialogParam = new HashMap<String, String>();
        // Each parameter is optional and only present ones are renamed: current becomes Current,
        // maxNumber becomes MaxNumber, range becomes Range, and items becomes Sequences.
        if (params.containsKey("current")) {
            dialogParam.put("Current", params.get("current").asString());
        }
        if (params.containsKey("maxNumber")) {
            dialogParam.put("MaxNumber", params.get("maxNumber").asString());
        }
        if (params.containsKey("range")) {
            dialogParam.put("Range", params.get("range").asString());
        }
        if (params.containsKey("items")) {
            dialogParam.put("Sequences", params.get("items").asString());
        }
        final SequenceDialog dialog = new SequenceDialog(null, dialogParam);
        dialog.setDontSave(true);
        dialog.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {

            @Override
            public void onDialogHide(DialogHideEvent event) {
                // Only the OK button counts as acceptance; any other hide button, or none, resumes
                // with null instead of a map.
                if (event.getHideButton() == Dialog.PredefinedButton.OK) {
                    Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<String, StimateIntermediateResponseParameter>();
                    // result is put before the dialog values, so a dialog value that is also keyed
                    // result would replace the "1".
                    resumeParams.put("result", new StimateIntermediateResponseParameter("1"));
                    for (Map.Entry<String, String> e : ((SequenceDialog) event.getSource()).getValue().entrySet()) {
                        resumeParams.put(e.getKey(), new StimateIntermediateResponseParameter(e.getValue()));
                    }
                    callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
                } else {
                    callback.onComplete(null);
                }
            }
        });
        // handle returns right after show; the callback fires later from the hide handler.
        dialog.show();
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
