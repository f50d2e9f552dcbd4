package ru.ralvotec.abi.modules.security.gwt.client.views.account.assign;

import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensions;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.workspace.extensions.Extensions;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Диалог подтверждения существующей учетной записи
 * через одно из подключенных расширений.
 */
class AccountConfirmationDialog extends Dialog {

	/** Пользователь, чью учетную запись пытаемся подтвердить */
	private UserInfo userInfo;

	private TabPanel tabPanel;

	/** Подключенные расширения */
	private SecurityClientExtensions securityExtensions;

	private VerticalLayoutContainer container;

	private Label confirmationResultLabel;

	private boolean confirmed;

	/**
	 * Only extensions that have a confirmation view and match one of the user's types get a tab.
	 * If there are none, only a notice is added, and container and tabPanel stay null.
	 */
	AccountConfirmationDialog(UserInfo userInfo) {
		this.userInfo = userInfo;
		this.securityExtensions = ServicesRegistry.get(Extensions.class).group(SecurityClientExtensions.class);
		confirmationResultLabel = new Label(
				"Мы не смогли удостовериться, что это Ваша учетная запись. Проверьте форму подтверждения и повторите попытку.");

		setWidth(400);
		setHeight(200);
		setModal(true);
		setPredefinedButtons(PredefinedButton.OK, PredefinedButton.CANCEL);
		setHideOnButtonClick(true);

		// необходимо выбрать ту расширения, которое можно использовать
		// для подтверждения, что это - пользователь из заданного типа.
		// При этом для таких расширений должна быть определена
		// реализация UserAccountConfirmationView
		List<SecurityClientExtension> extensions = Lists
				.filter(securityExtensions.getSecurityExtensions(),
						e -> e.getUserAccountConfirmationView() != null && userInfo.hasType(e.getType()))
				.toList();

		if (extensions.isEmpty()) {
			add(new Label("Нет технической возможности подтвердить выбранную учетную запись."));
			return;
		}

		container = new VerticalLayoutContainer();
		add(container);
		// вкладки - по количеству доступных расширений
		tabPanel = new TabPanel();
		for (SecurityClientExtension extension : extensions) {
			TabItemConfig config = new TabItemConfig(extension.getName());
			config.setIcon(extension.getIcon());

			UserAccountConfirmationView view = extension.getUserAccountConfirmationView();
			tabPanel.add(view.asWidget(), config);
			// Each view is bound to the user after its widget is placed in its tab.
			view.edit(userInfo);
		}

		container.add(tabPanel, new VerticalLayoutContainer.VerticalLayoutData(1d, 1d));
	}

	/** Обработчик нажатия кнопок диалога */
	@Override
	protected void onButtonPressed(TextButton textButton) {
		// When tabs exist, OK skips super, so the dialog does not hide on OK even though
		// hide-on-click is set. It hides only after a positive confirmation. Any other button, or OK
		// without tabs, hides it with confirmed still false.
		if (textButton == getButton(PredefinedButton.OK) && tabPanel != null) {
			confirm();
		} else {
			super.onButtonPressed(textButton);
		}

	}

	private void confirm() {
		// The active tab must be the view's own widget. This holds when asWidget returns the view
		// itself, as DbUserAccountConfirmationView does.
		UserAccountConfirmationView confirmationView = (UserAccountConfirmationView) tabPanel.getActiveWidget();
		confirmationView.confirm(new BaseAsyncCallback<Boolean>(this) {
			@Override
			protected void success(Boolean result) {
				AccountConfirmationDialog.this.onConfirmationComplete(result);
			}
		});
	}

	private void onConfirmationComplete(Boolean result) {
		// On failure the message is inserted at the top only once. The check against the first
		// widget keeps repeated failures from stacking copies.
		if (result) {
			confirmed = true;
			hide();
		} else {
			if (container.getWidget(0) != confirmationResultLabel) {
				container.insert(confirmationResultLabel, 0, new VerticalLayoutContainer.VerticalLayoutData(1d, 25d));
			}
		}
	}

	/** Было ли выполнено подтверждение существующей учетной записи */
	public boolean isConfirmed() {
		return confirmed;
	}

}
