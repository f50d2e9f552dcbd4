/*
 * Links the current login from an external system to a local application account, on the client
 * side. In interactive mode the user picks or creates the account in
 * UserAccountSelfAssignmentDialog, and the caller's callback runs once that dialog hides.
 * Otherwise the server is asked for candidate accounts and onAssignmentCandidatesLoaded handles
 * the result. An assignment is made only when exactly one candidate is found, after which
 * onAssigned asks the user to log in again. Zero or several candidates show a warning and then log
 * out to the login form.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views.account.assign;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;

/**
 * Инструмент назначения текущей внешней учетной записи локальной учетной записи приложения
 *
 */
public class UserAccountAssignmentManager {

	/**
	 * The user chooses or creates the account in a dialog; otherwise the candidates are searched for.
	 */
	private boolean interactiveMode;

	public UserAccountAssignmentManager(boolean interactiveMode) {
		this.interactiveMode = interactiveMode;
	}

	/**
	 * completeCallback is wired only to the dialog's hide event; the search branch hands its
	 * result to onAssignmentCandidatesLoaded instead.
	 */
	public void startAssignmentProcess(Runnable completeCallback) {
		if (interactiveMode) {
			final UserAccountSelfAssignmentDialog dlg = new UserAccountSelfAssignmentDialog();
			dlg.show();
			dlg.addDialogHideHandler(e -> completeCallback.run());
		} else {
			// Ищем кандидатов на ассоциацию
			SecurityRest.$.findAssignmentCandidates()
					.mask("Поиск существующих учетных записей, которые могут оказаться Вашими")
					.success(this::onAssignmentCandidatesLoaded);
		}

	}

	private void onAssignmentCandidatesLoaded(List<UserInfo> candidates) {
		final Workspace workspace = Application.getWorkspace();
		// The branch depends on the list size: size 0 goes to the else warning, size 2 or more to
		// the "more than one" warning, and size 1 to the assignment.
		if (!candidates.isEmpty()) {
			if (candidates.size() > 1) {
				workspace.info("Предупреждение",
						"Найдена более чем одна существующая учетная запись, которую можно использовать для входа в систему."
								+ "<br>Обратитесь к администратору, с просьбой уточнить параметры Вашей учетной записи и повторите вход в систему.",
						() -> ClientSecurity.get().logout("/login?showLoginForm=1")
				);
				return;
			} else {
				// Only this single-candidate path calls assignWith, passing the candidate's id
				// with the details of the current security context.
				UserInfo candidate = candidates.get(0);
				// Связываем текущего пользователя с учетной записью приложения
				SecurityRest.$.assignWith(candidate.getId(), ClientSecurity.get().getSecurityContext().getDetails())
						.successEmpty(this::onAssigned);
			}
		} else {
			workspace.info("Предупреждение",
					"Не найдено ни однной существующей учетной записи, которую можно использовать для входа в систему."
							+ "<br>Обратитесь к администратору, с просьбой создать учетную запись и повторите вход в систему.",
					() -> ClientSecurity.get().logout("/login?showLoginForm=1")
			);
		}
	}

	/**
	 * This logout passes no redirect path, unlike the warning branches, which send
	 * "/login?showLoginForm=1".
	 */
	private void onAssigned() {
		// После связывания завершаем текущий сеанс, чтобы пользователь повторил вход в систему
		Application.getWorkspace().info("Учетная запись создана",
				"Ваша внешняя учетная запись была связана с учетной записью приложения.<br>" + "Теперь следует повторить вход в систему, чтобы изменения вступили в силу.",
				ClientSecurity.get()::logout);
	}
}
