/*
 * Supplies a personal-account view for a modal dialog, scoped to the section given in the
 * parameters.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.personalaccount.gwt.client.PersonalAccountView;

public class ExecuteModalDialogPersonalAccount implements ExecuteModalDialogView {

    @Override
    public String getClsId() {
        return "{55D200F8-A5EE-4BB8-B9AD-762B6FB815D1}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // "SectionID" is required; without it, asString() is called on null. The widget is not
        // tagged with EXECUTE_MODAL_DIALOG_KEY.
        String sectionId = params.get("SectionID").asString();
        return new PersonalAccountView(sectionId);
    }
}
