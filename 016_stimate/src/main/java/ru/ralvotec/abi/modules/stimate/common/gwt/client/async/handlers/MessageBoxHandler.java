/*
 * Shows a message box for the server request ("Client", "MessageBox") and reports which button
 * closed it. The numeric dlgType picks the heading and the icon. The message parameter supplies
 * the text, and the buttons integer is expanded into the set of buttons to show. When the box is
 * hidden, the id of the pressed button is returned through the callback under "result".
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.box.MessageBox;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;
import ru.ralvotec.common.shared.util.EnumUtils;

class MessageBoxHandler implements StimateIntermadiateResponseHandler {
    /**
     * The constants are looked up by ordinal from the numeric dlgType parameter, so their order
     * fixes the mapping: 0 is warning, 1 error, 2 information, 3 confirmation and 4 custom.
     * Reordering them changes how every server value is read.
     */
    private static enum MsgDlgType {
        mtWarning,
        mtError,
        mtInformation,
        mtConfirmation,
        mtCustom;
    }
    private final static StimateIntermediateResponseHandlerKey KEY =
            new StimateIntermediateResponseHandlerKey("Client", "MessageBox");

    @Override
    public void handle(final String dispatchSessionId, final StimateIntermediateResponse callbackResponse,
            final StimateIntermediateResponseHandlerCallback callback) {
        Map<String, StimateIntermediateResponseParameter> params = callbackResponse.getParams();
        // When dlgType is absent the box defaults to a warning.
        MsgDlgType dlgType = params.containsKey("dlgType") ?
                EnumUtils.getByOrdinal(MsgDlgType.class, params.get("dlgType").asInt()) : MsgDlgType.mtWarning;
        String message = params.containsKey("message") ? params.get("message").asString() : "";
        // Unlike the other parameters, buttons is read without a containsKey check, and its
        // integer is expanded by EnumUtils.processBitVector into a set of button constants.
        EnumSet<StimateDialogButtons.StimatePredefinedButton> buttons = EnumUtils.processBitVector(
                StimateDialogButtons.StimatePredefinedButton.class, params.get("buttons").asInt());
        String title = "Сообщение";
        // The box is created with empty text; the heading, message and icon are filled in after
        // the switch.
        StimateMessageBox msb = new StimateMessageBox("");
        ImageResource icon = null;
        // Each type sets its own heading and icon; mtCustom keeps the default heading and leaves
        // the icon null.
        switch (dlgType) {
        case mtWarning:
            title = "Сообщение";
            icon = MessageBox.ICONS.warning();
            break;
        case mtConfirmation:
            title = "Подтверждение";
            icon = MessageBox.ICONS.question();
            break;
        case mtError:
            title = "Ошибка";
            icon = MessageBox.ICONS.error();
            break;
        case mtInformation:
            title = "Информация";
            icon = MessageBox.ICONS.info();
            break;
        case mtCustom:
            title = "Сообщение";
            break;
        }

        msb.setHeadingHtml(title);
        msb.setMessage(message);
        // Only types that chose an icon get one, so a custom box shows none.
        if (icon != null)
            msb.setIcon(icon);
        // EnumSet iterates in declaration order, so the buttons appear in enum order whatever
        // order the bits arrived in.
        msb.setPredefinedButtons(buttons.toArray(new StimateDialogButtons.StimatePredefinedButton[0]));
        msb.show();
        msb.addStimateDialogHideHandler(new StimateDialogHideEvent.StimateDialogHideHandler() {
            @Override
            public void onStimateDialogHide(StimateDialogHideEvent event) {
                StimateDialogButtons.StimatePredefinedButton button = event.getHideButton();
                // A hide that has no associated button leaves buttonId null, so the server
                // receives a null result.
                String buttonId = null;
                if (button != null)
                    buttonId = StimateDialogButtons.getId(button);
                Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
                resumeParams.put("result", new StimateIntermediateResponseParameter(buttonId));
                callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
            }
        });
    }

    @Override
    public StimateIntermediateResponseHandlerKey getKey() {
        return KEY;
    }
}
