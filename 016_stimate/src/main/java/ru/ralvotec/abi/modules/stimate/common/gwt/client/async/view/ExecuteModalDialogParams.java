/*
 * Builds a parameters view from a nested "path" value and tags its widget with this clsId.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ParamsView;

public class ExecuteModalDialogParams implements ExecuteModalDialogView{

    @Override
    public String getClsId() {
        return "{D8402CE6-6582-4F0D-A82D-C2D9CA73F79E}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // Reads params["params"]["path"]. Both levels must be present, or the chained calls fail
        // with a NullPointerException.
        Widget widget = new ParamsView(params.get("params").asParam("path").asString()).asWidget();
        // The tag lets ExecuteModalDialogTabs.getResult find this implementation for the page.
        WidgetUtils.setData(widget, EXECUTE_MODAL_DIALOG_KEY, getClsId());
        return widget;
    }
}
