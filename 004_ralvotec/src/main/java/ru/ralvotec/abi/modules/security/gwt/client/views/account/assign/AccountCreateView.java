/*
 * Builds a sign-up form with username, email and two password fields, lets each registered
 * security extension add fields to the same builder, and submits an account-creation request. The
 * request carries the core fields plus a map from each GXT field's item id to its value as a
 * string, and is sent with the current security context details; on success the user is logged
 * out.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views.account.assign;

import com.google.common.base.Objects;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.PasswordField;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.builders.FormBuilder;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.form.FormWidget;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensions;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.AccountCreateRequest;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.common.shared.util.SafeUtils;

/**
 * Форма создания учетной записи для входа в систему.
 */
class AccountCreateView extends CompositeLayout {

	private TextField username;
	private TextField email;
	private PasswordField pwd;
	private PasswordField pwd2;

	private FormWidget form;

	/**
	 * Field initializers run before the constructor body, so this list is ready when the loop
	 * below extends the form.
	 */
	private List<SecurityClientExtension> extensions = ServicesRegistry.get(Extensions.class)
			.group(SecurityClientExtensions.class).getSecurityExtensions();

	AccountCreateView() {
		FormBuilder<?> formBuilder = UI.form().labelWidth(140)
				.field("Имя пользователя", username = new TextField())
				.required()
				.field("Email", email = new TextField())
				.field("Пароль", pwd = new PasswordField())
				.required()
				.field("Подтверждение пароля", pwd2 = new PasswordField())
				.required();

		// Extensions run in list order, and each may add fields or settings to the shared builder
		// before build.
		for (SecurityClientExtension extension : extensions) {
			extension.extendAccountCreateView(formBuilder);
		}

		form = formBuilder.button("Создать учетную запись", this::createAccount).build();

		initWidget(form);
	}

	private void createAccount() {
		// Fails on the required username and both password fields, or on any rule an extension
		// added.
		if (!form.validate())
			return;

		// Differing passwords return here, so nothing is sent.
		if (!Objects.equal(pwd.getValue(), pwd2.getValue()))
			return;

		AccountCreateRequest request = new AccountCreateRequest();
		request.setUsername(username.getValue());
		request.setEmail(email.getValue());
		request.setPassword(pwd.getValue());

		// Every Field is included, the core ones as well, keyed by its item id; an IsField that is
		// not a Field is skipped.
		for (IsField<?> field : form.getFields()) {
			if (field instanceof Field) {
				Field<?> gxtField = (Field<?>)field;
				request.getParams().put(gxtField.getItemId(), SafeUtils.toString(gxtField.getValue()));
			}
		}

		SecurityRest.$.createAccount(ClientSecurity.get().getSecurityContext().getDetails(), request)
				.successEmpty(ClientSecurity.get()::logout);
	}
}
