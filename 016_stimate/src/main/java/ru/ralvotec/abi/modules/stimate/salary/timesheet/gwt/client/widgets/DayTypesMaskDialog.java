/*
 * Dialog that edits a day-type bit mask stored in a table cell: the cell's id is loaded into a
 * DayTypesMaskEditor, and the selection returned is the edited mask as a decimal string.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.common.shared.util.SafeUtils;

/*
* КОММЕНТАРИЙ: 
* класс диалогового взаимодействия
*/
public class DayTypesMaskDialog extends CustomStimateFieldDialog {

	private final DayTypesMaskEditor editor;

	public DayTypesMaskDialog() {

		add(editor = new DayTypesMaskEditor());
		setWidth(300);
		setHeight(250);
		setHeadingText("Маска типов дней");

	}

	@Override
	public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
		// The cell id becomes the mask integer through SafeUtils.toInteger, with 0 passed as the
		// second argument.
		editor.setValue(SafeUtils.toInteger(cellValue.getId(), 0));
	}

	@Override
	protected RecordValue getSelection() {
		// The same decimal text is passed as both arguments, e.g. Monday plus Simple gives 65536 +
		// 16777216 = "16842752".
		return new RecordValue(editor.getValue().toString(),
				editor.getValue().toString());
	}

}
