package ru.ralvotec.abi.modules.security.gwt.client.views.account.assign;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;

import ru.ralvotec.abi.modules.security.gwt.client.views.IsValueEditor;
import ru.ralvotec.abi.modules.security.model.UserInfo;

/**
 * Основной функционал интерфейсов сопоставления учетной записи из внешней системы учетной записи приложения
 *
 */
public interface UserAccountConfirmationView extends IsValueEditor<UserInfo>, IsWidget {
	/**
	 * Reports through the callback whether the edited value passes checks.
	 */
	void validate(AsyncCallback<Boolean> callback);

	/**
	 * Applies the edited account; the Boolean result arrives asynchronously.
	 */
	void confirm(AsyncCallback<Boolean> callback);
}
