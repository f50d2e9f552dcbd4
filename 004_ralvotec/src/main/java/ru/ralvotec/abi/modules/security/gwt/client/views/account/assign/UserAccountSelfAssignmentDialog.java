/*
 * A dialog for linking an external login to an application account, sized 500 by 500. It shows
 * explanatory text, a row of two links and a card container holding an assign view and a create
 * view. Each link makes its matching card the active widget, so the user moves between linking an
 * existing account and creating a new one.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views.account.assign;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.CardLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.ActionLink;

/**
 * Диалоговое окно сопоставления учетной записи из внешней системы учетной записи приложения
 *
 */
class UserAccountSelfAssignmentDialog extends Dialog {
	/**
	 * Kept as a field so the link handlers can switch the active card after construction.
	 */
	private CardLayoutContainer cards;
	/**
	 * These view references are the values handed to setActiveWidget, so they must be the same
	 * instances added to the cards.
	 */
	private AccountAssignView accountAssignView;
	private AccountCreateView accountCreateView;

	UserAccountSelfAssignmentDialog() {
		setWidth(500);
		setHeight(500);

		// The cards are assigned inline within this builder chain, so all three fields are set
		// before the handlers can fire.
		VerticalLayoutContainer container = UI.containers().vertical()
				.add(new HTML(
									 "Вы вошли с учетной записью из внешней системы. <br/>" +
											 "Для того, чтобы продолжить работу, Вам необходимо создать новую учетную запись или связать Вашу учетную запись из внешней системы с уже существующей учетной записью."),
						 1d, -1d)
				.add(UI.containers().horizontal()
								.add(new ActionLink("У меня уже есть учетная запись", this::assignAccout))
								.add(new ActionLink("Создать учетную запись", this::createNewAccout))
								.build()
						, 1d, 24)
				.add(cards = UI.containers().cards()
								.add(accountAssignView = new AccountAssignView())
								.add(accountCreateView = new AccountCreateView())
								.build()
						, 1d, 1
				)
				.build();
		add(container);
	}

	/**
	 * Brings the create view to the front and leaves the state of the assign view as it is.
	 */
	private void createNewAccout(ClickEvent e) {
		cards.setActiveWidget(accountCreateView);
	}

	private void assignAccout(ClickEvent e) {
		cards.setActiveWidget(accountAssignView);
	}
}
