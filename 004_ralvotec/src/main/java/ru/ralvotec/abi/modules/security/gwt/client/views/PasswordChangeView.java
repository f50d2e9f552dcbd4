/*
 * Shows a password change dialog with two required fields and hands the entered password to the
 * caller's consumer only when both entries match. Each call to show builds a new dialog, so
 * nothing carries over between uses.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.common.base.Objects;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.form.PasswordField;

import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;

public class PasswordChangeView {

    private Dialog dlg = new Dialog();
    private PasswordField p1, p2;

    private PasswordChangeView(Consumer<String> consumer) {
        dlg.setWidth(400);
        // Passing no arguments removes the dialog's standard buttons, leaving the form's save
        // button as the only action.
        dlg.setPredefinedButtons();
        dlg.setHeadingText("Смена пароля");
        FormWidget form = UI.form()
                .labelWidth(160)
                .field("Пароль", p1 = new PasswordField()).required()
                .field("Подтверждение пароля",p2 = new PasswordField()).required()
                .saveButton(() -> {
                    // Objects.equal also treats two null values as a match; on a mismatch the
                    // dialog stays open with the confirmation field marked invalid.
                    if (!Objects.equal(p1.getValue(),p2.getValue())) {
                        p2.markInvalid("Подтверждение пароля должно совпадать с паролем");
                        return;
                    }
                    dlg.hide();
                    consumer.accept(p1.getValue());
                })
                .build();
        dlg.add(form);
    }

    public static void show(Consumer<String> consumer) {
        PasswordChangeView view = new PasswordChangeView(consumer);
        view.show();
    }

    private void show() {
        dlg.show();
    }
}
