/*
 * Confirms an account with a form that asks for a connection file, a user name and a password, all
 * marked required. Confirming packs the three values into a map and sends it to SecurityRest
 * checkCredentials under the name stimate. The server's answer goes straight to the caller's
 * callback. The other interface methods do no work: isDirty is false and flushValue returns null.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.PasswordField;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.UserAccountConfirmationView;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;

public class StimateUserAccountConfirmationView extends CompositeLayout implements UserAccountConfirmationView {

	private UserInfo value;
	private TextField username;
	private PasswordField password;
	private ComboBox<String> connectionFile;

	public StimateUserAccountConfirmationView() {
		// Combo options come from StimateSecurityRest getConfigurations, and the chosen value is
		// sent in confirm as stimate.configName.
		FormWidget form = UI.form().field("Файл подключения", connectionFile = UI.<String>comboBox(String.class)
				.rest(StimateSecurityRest.$::getConfigurations).build()).required()
				.field("Имя пользователя", username = new TextField()).required()
				.field("Пароль", password = new PasswordField()).required().build();
		initWidget(form);
	}

	@Override
	public void edit(UserInfo value) {
		this.value = value;
	}

	/**
	 * Always false, so this view never reports unsaved changes.
	 */
	public boolean isDirty() {
		return false;
	}

	@Override
	public UserInfo flushValue() {
		// Returns null rather than an updated UserInfo; the entered values leave this view only
		// through confirm.
		return null;
	}

	@Override
	public Widget asWidget() {
		return this;
	}

	public void validate(AsyncCallback<Boolean> callback) {
	}

	public void confirm(AsyncCallback<Boolean> callback) {
		Map<String, String> params = new HashMap<>();
		params.put("username", username.getValue());
		params.put("password", password.getValue());
		params.put("stimate.configName", connectionFile.getValue());
		// The map is wrapped in a one-element list, and delegate passes the result or failure on
		// to the callback the caller supplied.
		SecurityRest.$.checkCredentials("stimate", Arrays.asList(params)).delegate(callback);
	}
}
