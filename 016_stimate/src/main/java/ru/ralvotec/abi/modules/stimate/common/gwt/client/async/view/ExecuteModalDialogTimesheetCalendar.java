/*
 * Supplies a timesheet calendar view for a modal dialog. The parameters are not read, and no
 * result beyond the default EMPTY is produced.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.views.TimesheetCalendarView;

public class ExecuteModalDialogTimesheetCalendar implements ExecuteModalDialogView {
    @Override
    public String getClsId() {
        return "{D500DB82-9585-487D-98DB-11B77EB51D42}";
    }

    @Override
    public Widget getView(Map<String, StimateIntermediateResponseParameter> params) {
        // The widget is not tagged with EXECUTE_MODAL_DIALOG_KEY.
        return new TimesheetCalendarView();
    }
}
