/*
 * Edits a length of time as separate year, month and day counts and exchanges it as one integer
 * string with a readable text alongside. createSelectableView loads the fields from the dialog's
 * ObjRef, and the returned view's getSelection packs them back.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.IntegerSpinnerField;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class WorkPeriodsView extends CompositeLayout implements SelectableView.IsSelectableView {
	private final VerticalLayoutContainer container = new VerticalLayoutContainer();
	private final IntegerSpinnerField yearField = new IntegerSpinnerField();
	private final IntegerSpinnerField monthField;
	private final IntegerSpinnerField dayField;

	public WorkPeriodsView() {
		yearField.setMinValue(0);
		container.add(new FieldLabel(yearField, "Годы"));
		monthField = new IntegerSpinnerField();
		monthField.setMinValue(0);
		container.add(new FieldLabel(monthField, "Месяцы"));
		dayField = new IntegerSpinnerField();
		dayField.setMinValue(0);
		container.add(new FieldLabel(dayField, "Дни"));
		initWidget(container);
	}

	// packed as: years in bits 0-7, months in bits 8-15, days in bits 16-23
	private void setValue(String value) {
		// For "66051" (0x010203) this gives 3 years, 2 months and 1 day. Text that is not a number
		// gives 0 for all three.
		int intValue = Util.parseInt(value, 0);
		int year = intValue & 0xFF;
		int month = intValue >> 8 & 0xFF;
		int day = intValue >> 16 & 0xFF;
		yearField.setValue(year);
		monthField.setValue(month);
		dayField.setValue(day);
	}

	private RecordValue getAsRecordvalue() {
		// An empty field counts as 0. Each count is masked to 8 bits in the number, so 300 years
		// packs as 44, while the text shows the unmasked count.
		int year = yearField.getValue() == null ? 0 : yearField.getValue();
		int month = monthField.getValue() == null ? 0 : monthField.getValue();
		int day = dayField.getValue() == null ? 0 : dayField.getValue();
		// Zero parts are left out of the text: 3 years and 1 day give "3 л. 1 д.", and all zeros
		// give "0" with empty text.
		return new RecordValue(
				String.valueOf((day & 0xFF) << 16 | (month & 0xFF) << 8 | year & 0xFF), 
				((year != 0 ? " " + year + " л." : "") + (month != 0 ? " " + month + " м." : "") + (day != 0 ? " " + day + " д." : "")).trim()); 
	}
	
	@Override
	public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		setValue(dialogMetadata.asString("ObjRef"));
		return new SelectableView() {

			@Override
			public Widget asWidget() {
				return WorkPeriodsView.this.asWidget();
			}

			@Override
			public RefBookSelectDialog.SelectionResult getSelection() {
				return new RefBookSelectDialog.SelectionResult(getAsRecordvalue());
			}

			@Override
			public Size getSize() {
				return new Size(300, 150);
			}
		};
	}

}
