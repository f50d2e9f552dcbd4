/*
 * Bank-merge form of the organization join dialog: on first attach it puts Name and BIK
 * checkboxes, both checked, at the start of the button bar, and every find request carries their
 * states as 0/1 flags.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;

class OrganizationsJoinBanksDialog extends AbstractOrganizationsJoinDialog {

	private CheckBox nameCheckBox;
	private CheckBox bikCheckBox;

	OrganizationsJoinBanksDialog() {
		super(2330, "Объединение банков");
	}

	@Override
	protected void onAfterFirstAttach() {
		getButtonBar().insert(nameCheckBox = new CheckBox("Имя"), 0);
		getButtonBar().insert(bikCheckBox = new CheckBox("БИК"), 1);
		nameCheckBox.setValue(true);
		bikCheckBox.setValue(true);
		super.onAfterFirstAttach();
	}

	@Override
	protected void prepProcessFindRequest(RpcRequest findRequest) {
		// Each flag is 1 only when its box is ticked, e.g. BIK unticked and Name ticked gives
		// bik=0, name=1.
		findRequest.addParameter("bik", bikCheckBox.getValue() ? 1 : 0)
			.addParameter("name", nameCheckBox.getValue() ? 1 : 0);

	}

	@Override
	protected String getRecordTitleSourceFieldName() {
		return "OrgName";
	}

}
