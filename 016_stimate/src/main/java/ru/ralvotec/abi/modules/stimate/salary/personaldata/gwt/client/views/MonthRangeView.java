package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.core.client.util.Size;
import com.sencha.gxt.core.client.util.Util;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.ToggleButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.widget.core.client.form.IntegerSpinnerField;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.SelectableView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RefBookSelectDialog;

public class MonthRangeView extends CompositeLayout implements SelectableView.IsSelectableView {

	private static final String[] ROMAN_NUMBERS = new String[] { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII" };
	/**
	 * Filled once in month order, so a button's list index is its month index and its bit number;
	 * onValueChange and the packing methods rely on that.
	 */
	private final List<ToggleButton> buttons = new ArrayList<>();
	private final IntegerSpinnerField yearField = new IntegerSpinnerField();
	private final CheckBox currentYearCheckBox = new CheckBox();
	private final CheckBox firstQuarterCheckBox = new CheckBox();
	private final CheckBox secondQuarterCheckBox = new CheckBox();
	private final CheckBox thirdQuarterCheckBox = new CheckBox();
	private final CheckBox fourthQuarterCheckBox = new CheckBox();

	public MonthRangeView() {
		initWidgets();
	}

	private void initWidgets() {
		firstQuarterCheckBox.setBoxLabel("1-й квартал");
		firstQuarterCheckBox.addValueChangeHandler(this::onValueChange);
		secondQuarterCheckBox.setBoxLabel("2-й квартал");
		secondQuarterCheckBox.addValueChangeHandler(this::onValueChange);
		thirdQuarterCheckBox.setBoxLabel("3-й квартал");
		thirdQuarterCheckBox.addValueChangeHandler(this::onValueChange);
		fourthQuarterCheckBox.setBoxLabel("4-й квартал");
		fourthQuarterCheckBox.addValueChangeHandler(this::onValueChange);
		currentYearCheckBox.setBoxLabel("Текущий");
		currentYearCheckBox.addValueChangeHandler(this::onValueChange);

		yearField.setAllowBlank(false);
		// Setting the original value and then resetting makes the field start at the current year
		// from the client clock.
		yearField.setOriginalValue(new DateWrapper().getFullYear());
		yearField.reset();

		ButtonBar buttonBar = new ButtonBar();
		buttonBar.setBorders(false);
		buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.CENTER);
		for (int i = 0; i < 12; i++) {
			ToggleButton tb = createButton(ROMAN_NUMBERS[i]);
			buttons.add(tb);
			buttonBar.add(tb);
		}

		HBoxLayoutContainer hblc = new HBoxLayoutContainer();
		hblc.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.STRETCHMAX);
		hblc.setPack(BoxLayoutContainer.BoxLayoutPack.CENTER);
		hblc.add(WidgetWrapUtil.wrapFieldSet("Год", WidgetWrapUtil.wrapVerticalPanel(currentYearCheckBox, yearField)),
				new BoxLayoutContainer.BoxLayoutData(new Margins(0, 5, 0, 0)));
		hblc.add(WidgetWrapUtil.wrapFieldSet("Кварталы",
				WidgetWrapUtil.wrapHorizontalPanel(WidgetWrapUtil.wrapVerticalPanel(firstQuarterCheckBox, secondQuarterCheckBox),
						WidgetWrapUtil.wrapVerticalPanel(thirdQuarterCheckBox, fourthQuarterCheckBox))),
				new BoxLayoutContainer.BoxLayoutData());

		// keep the year field set's content from being clipped
		((Element) hblc.getWidget(0).getElement().getChild(1).cast()).getStyle().setOverflow(Style.Overflow.VISIBLE);

		VerticalLayoutContainer container = new VerticalLayoutContainer();
		container.add(new Label("Периоды текущего года"), new VerticalLayoutContainer.VerticalLayoutData(-1, -1));
		container.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(420, -1));
		container.add(hblc, new VerticalLayoutContainer.VerticalLayoutData(420, 74));

		initWidget(container);
	}

	private ToggleButton createButton(String caption) {
		ToggleButton tb = new ToggleButton(caption);
		tb.setWidth(29);
		tb.addValueChangeHandler(this::onValueChange);
		return tb;
	}

	/**
	 * A month button change recomputes only its quarter box. A quarter box change copies its value
	 * onto its three buttons. The current-year box disables the year field while it is checked.
	 */
	private void onValueChange(ValueChangeEvent<Boolean> event) {
		Object source = event.getSource();
		if (source instanceof ToggleButton) {
			ToggleButton tb = (ToggleButton) source;
			int monthIndex = buttons.indexOf(tb);
			// For button VII, indexOf gives 6, which is not below 6 but is below 9, so the third
			// quarter (base 2) is resynced.
			if (monthIndex < 3)
				syncValues(firstQuarterCheckBox, 0);
			else if (monthIndex < 6)
				syncValues(secondQuarterCheckBox, 1);
			else if (monthIndex < 9)
				syncValues(thirdQuarterCheckBox, 2);
			else
				syncValues(fourthQuarterCheckBox, 3);
		} else if (source instanceof CheckBox) {
			boolean value = event.getValue();
			if (source == currentYearCheckBox)
				yearField.setEnabled(!value);
			else if (source == firstQuarterCheckBox) {
				// Buttons are set without firing events, so this handler does not re-enter for
				// each button and recompute the box from a half-updated quarter.
				buttons.get(0).setValue(value, false, true);
				buttons.get(1).setValue(value, false, true);
				buttons.get(2).setValue(value, false, true);
				// Now that all three months match the box, any half-transparent partial look is
				// cleared.
				setOpacityToCheckBox(firstQuarterCheckBox, 1);
			} else if (source == secondQuarterCheckBox) {
				buttons.get(3).setValue(value, false, true);
				buttons.get(4).setValue(value, false, true);
				buttons.get(5).setValue(value, false, true);
				setOpacityToCheckBox(secondQuarterCheckBox, 1);
			} else if (source == thirdQuarterCheckBox) {
				buttons.get(6).setValue(value, false, true);
				buttons.get(7).setValue(value, false, true);
				buttons.get(8).setValue(value, false, true);
				setOpacityToCheckBox(thirdQuarterCheckBox, 1);
			} else if (source == fourthQuarterCheckBox) {
				buttons.get(9).setValue(value, false, true);
				buttons.get(10).setValue(value, false, true);
				buttons.get(11).setValue(value, false, true);
				setOpacityToCheckBox(fourthQuarterCheckBox, 1);
			}
		}
	}

	/**
	 * Checks a quarter box when any of the months base*3 to base*3+2 is on. With base 1 and only
	 * button V on, the box is checked at opacity 0.5. With IV, V and VI on, it is checked at 1.
	 * With none on, it is unchecked at 1.
	 */
	private void syncValues(CheckBox checkBox, int base) {
		boolean checkValue = false;
		boolean allChecked = true;
		int offset = base * 3;
		for (int i = 0; i < 3; i++) {
			boolean value = buttons.get(i + offset).getValue();
			checkValue |= value;
			allChecked &= value;
		}
		// Set without firing, so the box's handler does not push its value back onto the buttons.
		checkBox.setValue(checkValue, false, true);
		// half-transparent when the quarter is only partially selected
		setOpacityToCheckBox(checkBox, checkValue && (!checkValue || !allChecked) ? 0.5 : 1);
	}

	private void setOpacityToCheckBox(CheckBox checkBox, double opacity) {
		checkBox.getCell().getAppearance().getInputElement(checkBox.getElement()).getStyle().setOpacity(opacity);
	}

	private void setValue(int bitfield) {
		for (int i = 0; i < 12; i++)
			buttons.get(i).setValue((bitfield & (1 << i)) > 0, false, true);
		syncValues(firstQuarterCheckBox, 0);
		syncValues(secondQuarterCheckBox, 1);
		syncValues(thirdQuarterCheckBox, 2);
		syncValues(fourthQuarterCheckBox, 3);
		int year = bitfield >>> 15;
		if (year == 0) {
			// Events are fired here so the handler enables or disables the year field to match.
			currentYearCheckBox.setValue(true, true, true);
			yearField.setValue(new DateWrapper().getFullYear(), false);
		} else {
			currentYearCheckBox.setValue(false, true, true);
			yearField.setValue(year, false);
		}
	}

	private RecordValue getValueAsRecordValue() {
		return new RecordValue(String.valueOf(getValueAsInt()), "");
	}

	/**
	 * A checked current-year box or an empty year field stores year 0, so the value keeps meaning
	 * the current year whenever it is read. Bits 12-14 stay zero.
	 */
	private int getValueAsInt() {
		int result = (currentYearCheckBox.getValue() || yearField.getValue() == null ? 0 : yearField.getValue()) << 15;
		for (int i = 0; i < 12; i++)
			if (buttons.get(i).getValue())
				result |= 1 << i;
		return result;
	}

	@Override
	public SelectableView createSelectableView(StimateIntermediateResponseParameter dialogMetadata) {
		// An ObjRef that is not a number falls back to 0, which clears every month and checks the
		// current-year box.
		setValue(Util.parseInt(dialogMetadata.asString("ObjRef"), 0));
		// The wrapper hands out this same view, so getSelection reflects whatever the user changed
		// after this call.
		return new SelectableView() {
			@Override
			public Widget asWidget() {
				return MonthRangeView.this;
			}

			@Override
			public Size getSize() {
				return new Size(432, 180);
			}

			@Override
			public RefBookSelectDialog.SelectionResult getSelection() {
				return new RefBookSelectDialog.SelectionResult(getValueAsRecordValue());
			}
		};

	}
}
