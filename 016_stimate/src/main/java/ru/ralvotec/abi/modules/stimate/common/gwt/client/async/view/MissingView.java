package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

/**
 * Fallback view for a modal dialog whose clsid has no registered view: tells the user so. It is
 * never registered, hence no clsid.
 */
public class MissingView implements ExecuteModalDialogView {

    @Override
    public String getClsId() {
        return null;
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        return new Label("Представление для данного диалога не реализовано");
    }

    @Override
    public int getWidth() {
        return 400;
    }

    @Override
    public int getHeight() {
        return 150;
    }
}
