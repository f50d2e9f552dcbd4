/*
 * Dialog that edits a cell's work-time value through a WorkTimeView built for the given section.
 * The view is created when the context value is set, and it is read back as the selection.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;

public class WorkTimeDialog extends CustomStimateFieldDialog {

	private WorkTimeView workTimeView;
	private String sectionId;

	public WorkTimeDialog(String sectionId) {
		this.sectionId = sectionId;
        setWidth(800);
        setHeight(600);
        setHeadingText("Виды учета рабочего времени");
    }


	@Override
	public RecordValue getSelection() {
		// Before setContexValue runs, no view exists and the selection is null.
		if(workTimeView == null) {
			return null;
		}else {
			return workTimeView.getAsRecordValue();
		}
	}

	@Override
	public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
		
		// A new view is built and added on each call, and a missing or empty id leaves it without
		// a preset value.
		workTimeView = new WorkTimeView(sectionId);
		if(cellValue != null && (!Strings.isNullOrEmpty(cellValue.getId()))) {
			workTimeView.setValue(cellValue.getId());
		}
		add(workTimeView);
		
	}
	
}
