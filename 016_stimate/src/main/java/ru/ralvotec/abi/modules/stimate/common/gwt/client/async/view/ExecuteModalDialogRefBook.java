/*
 * Opens a reference-book view in a 900×650 modal dialog. The book to show comes from "objType" and
 * the section from "SectionID". The view is activated before it is returned and tagged with this
 * clsId.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.NFARefBooksView;

public class ExecuteModalDialogRefBook implements ExecuteModalDialogView {

    public ExecuteModalDialogRefBook() {
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        String refBook = params.get("objType").asString();
        String sectionId = params.get("SectionID").asString();
        NFARefBooksView result = new NFARefBooksView(null, "storobj", refBook, sectionId);
        // The view is activated here because the dialog only receives a ready widget and does not
        // activate it itself.
        result.onActivate();
        WidgetUtils.setData(result, EXECUTE_MODAL_DIALOG_KEY, getClsId());
        return result;
    }

    /**
     * Overrides the interface default of 0 so the dialog opens at 900×650.
     */
    @Override
    public int getWidth() {
        return 900;
    }

    @Override
    public int getHeight() {
        return 650;
    }

    @Override
    public String getClsId() {
        return "{E39CC90D-5F17-4FDF-883E-E75DEA69BE60}";
    }
}
