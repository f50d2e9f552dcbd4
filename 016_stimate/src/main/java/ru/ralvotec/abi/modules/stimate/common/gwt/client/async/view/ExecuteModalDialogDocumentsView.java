/*
 * Shows a 900×650 documents view in a modal dialog and turns the selected master record into the
 * dialog result. getView tags the widget with this class's clsId so that
 * ExecuteModalDialogTabs.getResult can route a page back to getResult.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentViewSettingsBuilder;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentsView;

public class ExecuteModalDialogDocumentsView implements ExecuteModalDialogView {

    @Override
    public String getClsId() {
        return "{48C155C0-1336-11D6-9CF2-DB1D5BC3046D}";
    }

    @Override
    public int getWidth() {
        return 900;
    }

    @Override
    public int getHeight() {
        return 650;
    }

    @Override
    public StimateIntermediateResponseParameter getResult(Widget view) {
        // Only a DocumentsView with a non-empty selection yields data. Any other widget, or no
        // selection (null or ""), falls through to the default EMPTY result.
        if (view instanceof DocumentsView) {
            DocumentsView documentsView = (DocumentsView) view;
            if (!Strings.isNullOrEmpty(documentsView.getSelectedMasterRecordId())) {

                // The result is a map with the single key "Current". For example, selected id "42"
                // gives {"Current": "42"}.
                Map<String, StimateIntermediateResponseParameter> result5Response = new HashMap<>();
                result5Response.put("Current", new StimateIntermediateResponseParameter(documentsView.getSelectedMasterRecordId()));

                return new StimateIntermediateResponseParameter(result5Response);
            }
        }

        return ExecuteModalDialogView.super.getResult(view);
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // ParentID is optional and becomes null when absent. objType and SectionID are required,
        // and a missing one fails with a NullPointerException on asString().
        String parentId = params.get("ParentID") == null ? null : params.get("ParentID").asString();

        // The view loads its own data and hides its filter panel.
        DocumentsView documentsView = new DocumentsView(new DocumentViewSettingsBuilder().
                objType(params.get("objType").asString()).
                sectionId(params.get("SectionID").asString()).
                showFilter(false).
                selfLoad().
                setParentId(parentId).
                build()
        );

        WidgetUtils.setData(documentsView, EXECUTE_MODAL_DIALOG_KEY, getClsId());
        return documentsView;
    }
}
