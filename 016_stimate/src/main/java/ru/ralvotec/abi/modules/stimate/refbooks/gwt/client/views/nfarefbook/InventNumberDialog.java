/*
 * A confirmation dialog that asks whether to assign a new inventory number. It returns no
 * selection and ignores the cell context, so only the user's answer matters.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.ui.Label;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;

public class InventNumberDialog extends CustomStimateFieldDialog {

	public InventNumberDialog() {
		setHeadingText("Подтверждение");
		setWidget(new Label("Присвоить новый инвентарный номер?"));
	}

	@Override
	protected RecordValue getSelection() {
		return null;
	}

	@Override
	public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
	}

}
