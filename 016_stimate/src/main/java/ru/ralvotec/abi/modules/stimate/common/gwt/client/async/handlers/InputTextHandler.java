/*
 * Shows a GXT prompt box in answer to a server intermediate request with the key ("programs",
 * "InputText"), and sends the user's answer back through the callback once the box is hidden.
 * handle reads caption, title, text, length and multiLines from the request parameters and builds
 * a single-line or multi-line box from them. It then registers a hide handler and shows the box.
 * getKey exposes the fixed key that the handler is registered under. The callback runs
 * asynchronously, after handle has already returned.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.InputElement;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.AbstractInputMessageBox;
import com.sencha.gxt.widget.core.client.box.MultiLinePromptMessageBox;
import com.sencha.gxt.widget.core.client.box.PromptMessageBox;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.form.ValueBaseField;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;

class InputTextHandler implements StimateIntermadiateResponseHandler {
    /**
     * Pairs the module "programs" with the token "InputText"; getKey returns this same instance on
     * every call.
     */
    private final static StimateIntermediateResponseHandlerKey KEY =
            new StimateIntermediateResponseHandlerKey("programs", "InputText");
    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse callbackResponse,
            final StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = callbackResponse.getParams();
        AbstractInputMessageBox mb = null;
        // A missing caption or title becomes null and is passed to the box constructor as is.
        String caption = params.containsKey("caption") ? params.get("caption").asString() : null;
        String title = params.containsKey("title") ? params.get("title").asString() : null;
        // Only the exact string "1" selects the multi-line box; "0", an empty value or an absent
        // key all give the single-line prompt.
        if (params.containsKey("multiLines") && params.get("multiLines").asString().equals("1")) {
            mb = (new MultiLinePromptMessageBox(caption, title));
            // The multi-line variant gets a 600 px wide box and a 400 px tall field, so longer
            // text has room.
            mb.setWidth(600);
            mb.getField().setHeight(400);
        }
        else
            mb = (new PromptMessageBox(caption, title));
        mb.getField().setValue(params.containsKey("text") ? params.get("text").asString() : null);
        // The limit is applied only when the parameter is present and non-empty; for example "20"
        // limits the field to 20 characters.
        if (params.containsKey("length") && !Strings.isNullOrEmpty(params.get("length").asString())) {
            // Reaches through the field's cell to the raw DOM input element, because the maximum
            // length is an attribute of that element.
            InputElement el = (InputElement)((ValueBaseField<?>) mb.getField()).getCell().getInputElement(mb.getField().getElement()).cast();
            el.setMaxLength(params.get("length").asInt());
        }
        mb.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
            @Override
            public void onDialogHide(DialogHideEvent event) {
                Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
                // OK yields result "1" plus the entered text; any other way of hiding yields
                // result "0" and no "text" key.
                if (event.getHideButton() == Dialog.PredefinedButton.OK) {
                    resumeParams.put("result", new StimateIntermediateResponseParameter("1"));
                    resumeParams.put("text", new StimateIntermediateResponseParameter(((AbstractInputMessageBox) event.getSource()).getField().getValue()));
                }
                else {
                    resumeParams.put("result", new StimateIntermediateResponseParameter("0"));
                }
                Map<String, StimateIntermediateResponseParameter> result = new HashMap<>();
                result.put("result", new StimateIntermediateResponseParameter(resumeParams));
                // The callback receives resumeParams wrapped as one parameter, for example
                // {result: "1", text: "abc"}.
                callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
            }
        });
        mb.show();
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
