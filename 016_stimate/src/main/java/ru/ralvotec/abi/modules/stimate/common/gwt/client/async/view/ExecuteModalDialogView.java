/*
 * Contract for one kind of modal-dialog content, identified by clsId: it builds a widget from
 * parameters, gives a size, and reads a result back from the widget.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;

public interface ExecuteModalDialogView{

    /**
     * Data key under which implementations store their clsId on the root widget.
     */
    String EXECUTE_MODAL_DIALOG_KEY = "ExcuteModalDialogViewKey";

    String getClsId();

    Widget getView(Map<String, StimateIntermediateResponseParameter> params);

    /**
     * Default sizes are 0. The 900×650 views override both.
     */
    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    /**
     * Default result for views that return no data.
     */
    default StimateIntermediateResponseParameter getResult(Widget widget){
        return StimateIntermediateResponseParameter.EMPTY;
    }

}
