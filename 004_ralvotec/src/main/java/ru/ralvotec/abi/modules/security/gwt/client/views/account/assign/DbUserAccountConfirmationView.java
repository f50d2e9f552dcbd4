/*
 * Provides a username and password form used as a confirmation tab that checks the entered
 * credentials against the "db" provider on the server. confirm packs both values into one map,
 * sends it as a single-element list, and passes the server's boolean straight to the caller's
 * callback.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views.account.assign;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.form.PasswordField;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.UserInfo;

public class DbUserAccountConfirmationView extends CompositeLayout implements UserAccountConfirmationView {

	private UserInfo value;
	private TextField username;
	private PasswordField password;

	public DbUserAccountConfirmationView() {
		FormWidget form = UI.form().field("Имя пользователя", username = new TextField()).required()
				.field("Пароль", password = new PasswordField()).required().build();

		initWidget(form);

	}

	/**
	 * Only stores the user; confirm sends just the entered username and password.
	 */
	@Override
	public void edit(UserInfo value) {
		this.value = value;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void validate(AsyncCallback<Boolean> callback) {

	}

	@Override
	public UserInfo flushValue() {
		return null;
	}

	@Override
	public Widget asWidget() {
		return this;
	}

	@Override
	public void confirm(AsyncCallback<Boolean> callback) {
		// The keys "username" and "password" name the values sent to the credential check.
		Map<String, String> params = new HashMap<>();
		params.put("username", username.getValue());
		params.put("password", password.getValue());

		// проверка учетных данных через провайдер "db"
		SecurityRest.$.checkCredentials("db", Arrays.asList(params)).delegate(callback);
	}

}
