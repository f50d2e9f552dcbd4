/*
 * Supplies an operations view for a modal dialog, bound to a fixed module name and the caller's
 * section.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.OperationView;

public class ExecuteModalDialogOperation implements ExecuteModalDialogView{

    /**
     * Fixed module name passed to every OperationView built here.
     */
    private static final String MODULE = "acctools";

    @Override
    public String getClsId() {
        return "{010C6A4E-4954-4380-9E9F-40712B45D0DE}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // Requires "SectionID" in params. No dialog-key tag is set, so a tabbed dialog reports
        // EMPTY for this page.
        return new OperationView(MODULE,params.get("SectionID").asString());
    }
}
