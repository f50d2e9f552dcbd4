/*
 * Shows a modal dialog that asks for a new password once the old one has expired. It checks that
 * the two entries match and then calls renewPassword with the old and the new password. On success
 * the dialog hides and the new password is passed to the callback; on failure the error text is
 * shown on the new-password field. The dialog and form are built once and reused, with all fields
 * cleared on each show.
 */
package ru.ralvotec.abi.ui.gwt.login.client;

import com.google.common.base.Objects;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.PasswordField;

import java.util.function.Consumer;

import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.modules.security.login.gwt.client.resources.LoginResources;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRpc;

/**
 * This is a single shared instance. The callback passed on the latest show is the one that is
 * called on success.
 */
public class ChangeExpiredPasswordView {
    /**
     * Created on the first show and kept in the static field, which is never reset.
     */
    private static ChangeExpiredPasswordView instance;

    public static void show(String oldPassword, Consumer<String> completeCallback) {
        if (instance == null) {
            instance = new ChangeExpiredPasswordView(completeCallback);
        }
        instance.completeCallback = completeCallback;
        instance.showDialog(oldPassword);

    }

    private PasswordField newPasswordField, confirmPasswordField;
    private Dialog dlg;
    private FormWidget form;
    private Consumer<String> completeCallback;
    /**
     * Set by each show and sent with the renew request, so a later show replaces the password used
     * by the next change.
     */
    private String oldPassword;

    private ChangeExpiredPasswordView(Consumer<String> completeCallback) {
        this.completeCallback = completeCallback;
    }

    private void showDialog(String oldPassword) {
        this.oldPassword = oldPassword;

        // Built only on the first display; the loop below clears values and validation marks so
        // the reused form starts empty each time.
        if (dlg == null) {
            createDialog();
        }
        form.getFields().forEach(f -> {
            f.clear();
            f.clearInvalid();
        });
        dlg.show();
    }

    private void createDialog() {
        dlg = new Dialog();
        dlg.setWidth(400);
        // With closing disabled and no predefined buttons, the only hide call here comes after a
        // successful change, so the user cannot dismiss the dialog otherwise.
        dlg.setClosable(false);
        dlg.setDraggable(false);
        dlg.setResizable(false);
        dlg.setPredefinedButtons();
        dlg.setHeadingText("Установка пароля");

        VerticalLayoutContainer vlc = new VerticalLayoutContainer();
        vlc.add(new Label("Срок действия пароля истек. Необходимо задать новый пароль."));
        vlc.add(new HTML("<hr class=\"" + LoginResources.INSTANCE.css().loginHr() + "\"/>"));

        // The form has no model, both fields are marked required, and its save button runs
        // doChange.
        form = FormBuilder.forModel(null).labelWidth(160)
                .field("Новый пароль", newPasswordField = new PasswordField())
                .required()
                .field("Подтверждение пароля", confirmPasswordField = new PasswordField())
                .required()
                .saveButton(this::doChange).build();
        vlc.add(form, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        dlg.add(vlc);

    }

    private void doChange() {
        final String newPassword = newPasswordField.getValue();
        // Guava's Objects.equal treats two nulls as equal. Any mismatch marks the confirmation
        // field and returns without sending a request.
        if (!Objects.equal(newPassword, confirmPasswordField.getValue())) {
            confirmPasswordField.markInvalid("Подтверждение пароля должно совпадать с паролем");
            return;
        }
        // Sends the old password saved by the latest show together with the new one; the dialog
        // stays open until the response arrives.
        StimateSecurityRpc.Async.renewPassword(oldPassword, newPassword, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                dlg.hide();
                completeCallback.accept(newPassword);
            }

            @Override
            public void onFailure(Throwable caught) {
                String msg = "При смене пароля возникла неустановленная ошибка";
                // For StimateResponseErrorException, the server's original message replaces the
                // generic text; other failures keep the generic text, and the dialog stays open in
                // both cases.
                if (caught instanceof StimateResponseErrorException) {
                    StimateResponseErrorException stimateResponseErrorException = (StimateResponseErrorException) caught;
                    msg = stimateResponseErrorException.getOriginalMessage();
                }
                newPasswordField.markInvalid(msg);
            }
        });
    }

}
