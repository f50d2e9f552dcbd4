/*
 * Switches the signed-in user's workplace or organization from the browser client, then reloads
 * the page once the server accepts the switch. Both public methods mask the workspace, write the
 * new choice into the login cookies and call the security REST service. A failure goes through
 * handleFailure, which either asks for the password and repeats the same call with it, or reports
 * an authentication error that ends in logout. A retry that fails again is not retried: it goes
 * straight to the error-and-logout path.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.gwt.user.client.Window;

import java.util.function.Consumer;

import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view.StimateDialogButtons;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateDialogHideEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.EnterPasswordDialog;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.StimateCookiesLoginParams;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.workspace.gwt.client.Application;

/** Коллекция полезных функций, используемых для АБИ рабочего пространства */
public final class AbiWorkspaceUtils {
	/**
	 * Substring looked for in a failed call's message; finding it is what selects the password
	 * prompt over the logout path.
	 */
	private static final String MSG_WRONG_PASSWORD = "Пароль неверный";

	private AbiWorkspaceUtils() {
	}

	/** Сменить рабочее место (чтобы потом перезагрузить) */
	public static void changeWorkplace(String newWorkplace) {
		Application.getWorkspace().mask("Смена рабочего места...");
		// The cookies are updated before the request is sent, so they carry the new workplace even
		// when the call fails and the user is logged out.
		StimateCookiesLoginParams cookiesLoginParams = StimateCookiesLoginParams.getFromCookies();
		cookiesLoginParams.setWorkplaceName(newWorkplace);
		cookiesLoginParams.saveToCookies();

		StimateSecurityRest.$.changeWorkplace(newWorkplace)
				.successEmpty(Window.Location::reload)
				.failure(error -> handleFailure(error, password -> {
					// The mask is set again because handleFailure removed it so the user could
					// type into the password dialog.
					Application.getWorkspace().mask("Смена рабочего места...");
					StimateSecurityRest.$.changeWorkplace(newWorkplace, password)
							.successEmpty(Window.Location::reload)
							.failure(t -> showAuthnErrorAndReload());
				}));
	}

	/**
	 * Сменить организацию (чтобы потом перезагрузить)
	 * 
	 * @param newConfigName
	 *            - имя конфигурации, в которой будет выполнена смена организации
	 */
	public static void changeOrganization(String newOrganizationName, String mainConfigName, String newConfigName) {
		Application.getWorkspace().mask("Смена организации...");
		StimateCookiesLoginParams cookiesLoginParams = StimateCookiesLoginParams.getFromCookies();
		// The cookies receive mainConfigName as the configuration, while the server call gets
		// newConfigName, so the two values may differ.
		cookiesLoginParams.setConfigName(mainConfigName);
		cookiesLoginParams.setOrganizationName(newOrganizationName);
		cookiesLoginParams.saveToCookies();

		StimateSecurityRest.$.changeOrganization(newOrganizationName, newConfigName)
				.successEmpty(Window.Location::reload)
				.failure(error -> handleFailure(error, password -> {
					Application.getWorkspace().mask("Смена организации...");
					StimateSecurityRest.$.changeOrganization(newOrganizationName, newConfigName, password)
							.successEmpty(Window.Location::reload)
							.failure(t -> showAuthnErrorAndReload());
				}));
	}

	/** handle exceptions with security at the workspace level */
	private static void handleFailure(Throwable error, Consumer<String> okButtonHandler) {
		// A null message, or any text without the wrong-password phrase, goes to the error branch
		// and ends in logout.
		if (error.getMessage() != null && error.getMessage().contains(MSG_WRONG_PASSWORD)) {
			EnterPasswordDialog dialog = new EnterPasswordDialog();
			dialog.addStimateDialogHideHandler((StimateDialogHideEvent event) -> {
				// OK hands the typed password to the retry callback supplied by the caller; any
				// other button logs the user out instead of retrying.
				if (event.getHideButton().equals(StimateDialogButtons.StimatePredefinedButton.OK))
					okButtonHandler.accept(dialog.getPasswordValue());
				else
					ClientSecurity.get().logout();
			});
			dialog.show();
			// Unmasking after show lets the user reach the dialog; the retry callback masks the
			// workspace again before resending.
			Application.getWorkspace().unmask();
		} else {
			showAuthnErrorAndReload();
		}
	}

	private static void showAuthnErrorAndReload() {
		// Logout is not called directly here; it is passed to the workspace error display as the
		// callback for this message.
		Application.getWorkspace().error(
				"Ошибка аутентификации. Вы будете перемещены на форму входа.",
				() -> ClientSecurity.get().logout());
	}
}
