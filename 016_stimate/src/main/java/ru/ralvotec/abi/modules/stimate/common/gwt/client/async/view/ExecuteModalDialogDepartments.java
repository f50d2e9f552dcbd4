/*
 * Supplies the departments view for a modal dialog, ignoring the passed parameters and building
 * the view with a null argument.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.DepartmentsView;

public class ExecuteModalDialogDepartments implements ExecuteModalDialogView {

    @Override
    public String getClsId() {
        return "{C79B4449-B9CE-41C2-A28F-FB40EBA7E9DA}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // No EXECUTE_MODAL_DIALOG_KEY tag is set here, so a tab panel built by
        // ExecuteModalDialogTabs reports EMPTY for this page.
        return new DepartmentsView(null);
    }
}
