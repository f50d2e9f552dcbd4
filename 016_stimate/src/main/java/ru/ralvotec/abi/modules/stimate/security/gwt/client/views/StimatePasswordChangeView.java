/*
 * Offers a password change dialog through the static show method, which creates one shared
 * instance on first use. The dialog and its form are built once, and each later show clears every
 * field and its error marks before displaying. Saving checks that the new password matches its
 * confirmation, then calls the changePassword RPC and hides the dialog on success.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.google.common.base.Objects;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.form.PasswordField;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRpc;

public class StimatePasswordChangeView {
	/**
	 * Shared by all show() calls, so one dialog and form are reused.
	 */
	private static StimatePasswordChangeView instance;

	public static void show() {
		if (instance == null)
			instance = new StimatePasswordChangeView();
		instance.showDialog();
	}

	private PasswordField oldPassword, newPassword, newPasswordConfirmation;
	private Dialog dlg;
	private FormWidget form;

	private void showDialog() {
		if (dlg == null) {
			createDialog();
		}
		// The reset runs on every opening, so values and error marks from an earlier opening don't
		// carry over.
		form.getFields().forEach(f -> {
			f.clear();
			f.clearInvalid();
		});
		dlg.show();
	}

	private void createDialog() {
		dlg = new Dialog();
		dlg.setWidth(400);
		// With no arguments the dialog gets no predefined buttons, leaving the form's save button
		// as the only action.
		dlg.setPredefinedButtons();
		dlg.setHeadingText("Смена пароля");
		form = UI.form().labelWidth(160).field("Текущий пароль", oldPassword = new PasswordField())
			.field("Новый пароль", newPassword = new PasswordField()).required()
			.field("Подтверждение пароля", newPasswordConfirmation = new PasswordField()).required()
			.saveButton(this::doChange).build();
		dlg.add(form);
	}

	private void doChange() {
		// Objects.equal treats two nulls as equal and calls no method on either value.
		if (!Objects.equal(newPassword.getValue(), newPasswordConfirmation.getValue())) {
			newPasswordConfirmation.markInvalid("Подтверждение пароля должно совпадать с паролем");
			return;
		}
		// The current-password field isn't marked required; when it holds null, an empty string is
		// sent instead.
		StimateSecurityRpc.Async.changePassword(oldPassword.getValue() == null ? "" : oldPassword.getValue(),
				newPassword.getValue(), new BaseAsyncCallback<Void>() {
					@Override
					protected void success(Void result) {
						dlg.hide();
					}
				});
	}
}
