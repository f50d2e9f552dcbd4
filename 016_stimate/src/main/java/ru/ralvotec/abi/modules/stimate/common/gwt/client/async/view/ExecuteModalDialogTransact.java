/*
 * Opens a transaction journal in a modal dialog for the section and path taken from the
 * parameters, and tags the widget with this clsId.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.util.WidgetUtils;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.account.gwt.client.views.TransactionJournalView;

public class ExecuteModalDialogTransact implements ExecuteModalDialogView {

    @Override
    public String getClsId() {
        return "{ECEA4BF8-D2F2-4642-BB8F-FED0351B2339}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // Only the id is filled in on this Section. Both "SectionID" and "path" must be present in
        // params.
        Section section = new Section(null);
        section.setId(params.get("SectionID").asString());
        TransactionJournalView result = new TransactionJournalView(section, params.get("path").asString(), false);
        WidgetUtils.setData(result, EXECUTE_MODAL_DIALOG_KEY, getClsId());
        return result;
    }
}
