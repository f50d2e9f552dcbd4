/*
 * Shows the existing accounts the server offers as candidates for the signed-in user and lets the
 * user claim one. On attach it requests the candidates while masking the view, then adds either an
 * explanation with a one-column grid or a not-found message. Picking a grid row opens a
 * confirmation dialog. Only if that dialog reports confirmed is the assignment sent with the
 * current security context details, and the user is then logged out.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views.account.assign;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.gwt.client.rpc.SecurityRest;
import ru.ralvotec.abi.modules.security.model.UserInfo;

/**
 * Представление выбора существующей учетной записи
 * для привязки к текущему пользователю системы.
 */
class AccountAssignView extends CompositeLayout {

	/** 
	 * Ячейка с представлением пользователя системы
	 * для отображения в таблице
	 */
	private static final class UserCell extends AbstractCell<UserInfo> {
		@Override
		public void render(Cell.Context context, UserInfo value, SafeHtmlBuilder sb) {
			// A null or empty name yields an empty div; otherwise fromString escapes the name
			// before it is appended.
			sb.append(SafeHtmlUtils.fromSafeConstant("<div>"));
			if (!Strings.isNullOrEmpty(value.getName()))
				sb.append(SafeHtmlUtils.fromString(value.getName()));
			sb.append(SafeHtmlUtils.fromSafeConstant("</div>"));
		}
	}

	private VerticalLayoutContainer container = UI.containers().vertical().build();

	AccountAssignView() {
		initWidget(container);
	}

	@Override
	protected void onLoad() {
		super.onLoad();

		// onLoad runs on every attach, and each successful response appends new widgets to the
		// container.
		SecurityRest.$.findAssignmentCandidates().mask(this,
				"Поиск существующих учетных записей, которые могут оказаться Вашими").success(this::onAssignmentCandidatesLoaded);

	}

	private void onAssignmentCandidatesLoaded(List<UserInfo> candidates) {
		// An empty list leads only to the not-found message, so no grid is built.
		if (!candidates.isEmpty()) {
			container.add(
					new HTML("Мы смогли найти следующие учетные записи, одна из которых, может являться Вашей. <br/>Для подтверждения, что это Ваша учетная запись, выберите ее из списка."),
					new VerticalLayoutContainer.VerticalLayoutData(1.0, -1.0));

			// Rows are keyed by composite id plus attachment flag, e.g. id 42 attached gives
			// "42.true". The grid loads its rows through its own findAssignmentCandidates call,
			// separate from the one in onLoad.
			container.add(UI.grid(UserInfo.class).noheaders().key(u -> u.getCompositeId() + "." + u.isAttached())
					.identityColumn("Пользователь", 300).cell(new UserCell())
					.rest(SecurityRest.$, SecurityRest::findAssignmentCandidates).onSelected(this::onUserSelected).build(),
					new VerticalLayoutContainer.VerticalLayoutData(1.0, 300.0));
		} else {
			container.add(new HTML(
					"Не найдено ни ондной существующей учетной записи, которую можно использовать для входа в систему"),
					new VerticalLayoutContainer.VerticalLayoutData(1.0, -1.0));
		}
	}

	private void onUserSelected(UserInfo candidate) {
		AccountConfirmationDialog dlg = new AccountConfirmationDialog(candidate);
		// The handler runs on any hide, including Cancel, so the assignment is sent only when the
		// dialog reports confirmed.
		dlg.addDialogHideHandler(event -> {
			AccountConfirmationDialog dlg1 = (AccountConfirmationDialog) event.getSource();
			if (dlg1.isConfirmed()) {
				SecurityRest.$.assignWith(candidate.getId(), ClientSecurity.get().getSecurityContext().getDetails())
						.successEmpty(this::onAssigned);
			}
		});
		dlg.show();
	}

	/**
	 * Logging out after the assignment ends the current session, so the user signs in again under
	 * the assigned account.
	 */
	private void onAssigned() {
		ClientSecurity.get().logout();
	}

}
