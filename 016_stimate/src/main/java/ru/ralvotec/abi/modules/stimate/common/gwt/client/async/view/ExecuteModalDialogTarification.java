/*
 * Shows a tarification view in a modal dialog for the given section. Data loading is started
 * immediately, and the widget is tagged with this clsId for result collection.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.tarification.gwt.client.views.TarificationView;

public class ExecuteModalDialogTarification implements ExecuteModalDialogView {

    @Override
    public String getClsId() {
        return "{B71DDB5C-0391-4EF0-8E90-44D37CF7EE54}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        String sectionId = params.get("SectionID").asString();
        TarificationView result = new TarificationView(sectionId);
        // loadData is called before the widget is returned, so the view starts populating as soon
        // as the dialog is built.
        result.loadData();
        WidgetUtils.setData(result, EXECUTE_MODAL_DIALOG_KEY, getClsId());
        return result;
    }
}
