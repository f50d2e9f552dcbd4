/*
 * Account merge dialog that adds two filter checkboxes, both on by default, and sends their states
 * as 1 or 0 with each find request.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import ru.ralvotec.abi.common.gwt.client.widgets.form.CheckBox;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;

class OrganizationsJoinAccountsDialog extends AbstractOrganizationsJoinDialog {

    private CheckBox onlyOrgCheckBox;
    private CheckBox only20CheckBox;

    OrganizationsJoinAccountsDialog() {
        super(2320, "Объединение счетов");
    }

    @Override
    protected void onAfterFirstAttach() {
        // Both checkboxes go at the front of the button bar before the base class finishes its
        // first-attach setup.
        getButtonBar().insert(onlyOrgCheckBox = new CheckBox("В пределах одной организации"), 0);
        getButtonBar().insert(only20CheckBox = new CheckBox("Только 20-ти значные счета"), 1);
        onlyOrgCheckBox.setValue(true);
        only20CheckBox.setValue(true);
        super.onAfterFirstAttach();
    }

    @Override
    protected void prepProcessFindRequest(RpcRequest findRequest) {
        super.prepProcessFindRequest(findRequest);
        // Flags are sent as integers: only20 is 1 when only 20-digit accounts are wanted, and
        // onlyorg is 1 to stay within one organization.
        findRequest.addParameter("only20", only20CheckBox.getValue() ? 1 : 0).addParameter("onlyorg", onlyOrgCheckBox.getValue() ? 1 : 0);
    }

    @Override
    protected String getRecordTitleSourceFieldName() {
        return "AccName";
    }
}
