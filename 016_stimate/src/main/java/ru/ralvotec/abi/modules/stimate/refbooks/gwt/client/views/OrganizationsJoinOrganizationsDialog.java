/*
 * Organization-merge form of the join dialog: on first attach it puts Name, INN and KPP
 * checkboxes, all checked, at the start of the button bar, and every find request carries their
 * states as 0/1 flags; record titles come from the OrgName field.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;

class OrganizationsJoinOrganizationsDialog extends AbstractOrganizationsJoinDialog {

	private CheckBox innCheckBox;
	private CheckBox nameCheckBox;
	private CheckBox kppCheckBox;

	OrganizationsJoinOrganizationsDialog() {
		super(2310, "Объединение организаций");
	}

	@Override
	protected void onAfterFirstAttach() {
		getButtonBar().insert(nameCheckBox = new CheckBox("Имя"), 0);
		getButtonBar().insert(innCheckBox = new CheckBox("ИНН"), 1);
		getButtonBar().insert(kppCheckBox = new CheckBox("КПП"), 2);
		nameCheckBox.setValue(true);
		innCheckBox.setValue(true);
		kppCheckBox.setValue(true);
		// The boxes are created and checked before the base attach logic runs.
		super.onAfterFirstAttach();
	}

	@Override
	protected void prepProcessFindRequest(RpcRequest findRequest) {
		// With only Name ticked the request gets inn=0, kpp=0, name=1.
		findRequest.addParameter("inn", innCheckBox.getValue() ? 1 : 0)
			.addParameter("kpp", kppCheckBox.getValue() ? 1 : 0)
			.addParameter("name", nameCheckBox.getValue() ? 1 : 0);
	}

	@Override
	protected String getRecordTitleSourceFieldName() {
		return "OrgName";
	}

}
