/*
 * Prompt box whose keyboard handling treats Enter as a click on OK and Escape as a click on
 * Cancel.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.dialog;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.sencha.gxt.widget.core.client.Dialog;

public class PromptMessageBox extends com.sencha.gxt.widget.core.client.box.PromptMessageBox {

    public PromptMessageBox(String heading, String message) {
        super(heading, message);
    }

    /**
     * Other keys do nothing here, because the inherited key handling is not called.
     */
    protected void onKeyPress(Event event) {
        switch (event.getKeyCode()) {
            case KeyCodes.KEY_ENTER:
                onButtonPressed(getButton(Dialog.PredefinedButton.OK));
                break;
            case KeyCodes.KEY_ESCAPE:
                onButtonPressed(getButton(Dialog.PredefinedButton.CANCEL));
                break;
        }
    }

}
