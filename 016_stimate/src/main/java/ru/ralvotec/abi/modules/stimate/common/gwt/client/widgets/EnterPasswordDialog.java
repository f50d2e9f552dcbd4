/*
 * Modal dialog that asks for a password in one masked field, with OK and Cancel buttons. Both
 * constructors share init: the window is fixed in size, and any button click hides it. Pressing
 * Enter in the field fires the same hide event as OK. Callers read getPasswordValue after the
 * dialog closes.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.event.dom.client.KeyCodes;
import com.sencha.gxt.widget.core.client.Window;
import com.sencha.gxt.widget.core.client.form.PasswordField;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialog;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;

public class EnterPasswordDialog extends StimateDialog {
    private PasswordField passwordField;

    public EnterPasswordDialog() {
        super();
        // Both constructors call init only after super, so the chosen appearance is already set
        // when buttons and content are built.
        init();
    }

    public EnterPasswordDialog(Window.WindowAppearance appearance) {
        super(appearance);
        init();
    }

    public String getPasswordValue() {
        return passwordField.getValue();
    }

    private void init() {
        setModal(true);
        setHideOnButtonClick(true);
        setMaximizable(false);
        setResizable(false);

        setPredefinedButtons(StimateDialogButtons.StimatePredefinedButton.OK, StimateDialogButtons.StimatePredefinedButton.CANCEL);
        setHeadingText("Требуется аутентификация");

        // A form with 50 px labels and a 150 px field. The field is assigned inside the
        // expression, so later code can read its value and focus it.
        setWidget(UI.containers().vertical().add(UI.form().labelWidth(50).fieldWidth(150).field("Пароль", passwordField = new PasswordField())).build().asWidget());

        setFocusWidget(passwordField);

        passwordField.addKeyPressHandler(event -> {
            // Enter is matched against the character code of the key press. It hides the dialog as
            // if OK had been pressed.
            if (event.getUnicodeCharCode() == KeyCodes.KEY_ENTER) {
                fireEvent(new StimateDialogHideEvent(StimateDialogButtons.StimatePredefinedButton.OK));
            }
        });
    }
}
