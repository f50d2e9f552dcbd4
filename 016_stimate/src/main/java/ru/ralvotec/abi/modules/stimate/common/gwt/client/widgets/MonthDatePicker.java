/*
 * A button bar for choosing a month and year: twelve toggle buttons with ids 1 to 12, a year
 * picker with previous and next arrows, and a button that jumps back to the current month. Every
 * month toggle or year change funnels into callOnValueChanged. Unless the supressEvent flag is
 * set, that method fires a DatesValueChangeEvent carrying the month id and the full year as
 * strings. The setYearMonth methods raise the flag around their updates, so the value can be set
 * in code without notifying listeners.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.primitives.Ints;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.IconButton;
import com.sencha.gxt.widget.core.client.toolbar.FillToolItem;

import java.util.Date;

import ru.ralvotec.abi.common.gwt.client.widgets.ToggleButtonBar;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.DatesValueChangeEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.MonthDatePickerResources;

/**
 * Таб панель для указания периода среди месяцев 
 */
public class MonthDatePicker extends ToggleButtonBar<Integer> implements DatesValueChangeEvent.HasDatesValueChangeEventHandlers {

	/**
	 * Кнопка для установки года
	 */
	public class YearPicker extends ButtonBar implements ValueChangeHandler<Integer>, HasValueChangeHandlers<Integer>{

		/**
		 * Holds the full calendar year, e.g. 2024, which is what the outer picker reads through
		 * getValue.
		 */
		private int value;
		private final Label field;

		public YearPicker() {
			// Date.getYear counts from 1900, so this starts at a value such as 124; the outer
			// constructor overwrites it with the full year through resetDate.
			this(new Date().getYear());
		}

		public YearPicker(int value) {
			super();
			setSpacing(0);
			this.value = value;
			this.field = new Label();
			field.setWidth("50px");
			field.setText(String.valueOf(value));
			field.getElement().getStyle().setColor("#204060");
			field.getElement().getStyle().setFontSize(11, Style.Unit.PT);
			field.getElement().getStyle().setTextAlign(Style.TextAlign.CENTER);
			// css is the enclosing picker's field; it is already initialized here because field
			// initializers run before the outer constructor body that creates this picker.
			IconButton prevYear = new IconButton(new IconButton.IconConfig(css.prevYearButton(), css.prevYearOverButton()));
			prevYear.getElement().getStyle().setCursor(Style.Cursor.POINTER);
			prevYear.setToolTip("Предыдущий год");
			prevYear.addSelectHandler(event -> {
				setValue(this.value-1);
				// setValue has already stored the new year, so the event carries it minus 1900,
				// e.g. 2025 becomes 125; the outer listener ignores that payload and reads
				// getValue instead.
				ValueChangeEvent.fire(YearPicker.this, this.value - 1900);
			});
			IconButton nextYear = new IconButton(new IconButton.IconConfig(css.nextYearButton(), css.nextYearOverButton()));
			nextYear.getElement().getStyle().setCursor(Style.Cursor.POINTER);
			nextYear.setToolTip("Следующий год");
			nextYear.addSelectHandler(event -> {
				setValue(this.value+1);
				ValueChangeEvent.fire(YearPicker.this, this.value - 1900);
			});
			add(prevYear);
			add(field);
			add(nextYear);
		}

		public void setValue(int value) {
			this.value = value;
			field.setText(String.valueOf(value));
		}
		
		public Integer getValue() {
			return value;
		}

		@Override
		public void onValueChange(ValueChangeEvent<Integer> event) {
			ValueChangeEvent.fire(this, value);
			
		}
		@Override
		public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> handler) {
			return addHandler(handler, ValueChangeEvent.getType());
		}
	}
	
	
	private final YearPicker yearPicker;
	private boolean supressEvent = false;
	
	private final MonthDatePickerResources.MonthDatePickerStyles css = MonthDatePickerResources.INSTANCE.css();

	public MonthDatePicker() {
		super();
		
		IconButton resetDateButton = new IconButton(
				new IconButton.IconConfig(css.todayButton(), css.todayOverButton()));
		resetDateButton.addSelectHandler(e -> resetDate());
		resetDateButton.getElement().getStyle().setCursor(Style.Cursor.POINTER);
		resetDateButton.setToolTip("Показать текущий месяц");
		resetDateButton.setShadow(true);
		add(resetDateButton);		
		addToggleButton("янв.", 1);
		addToggleButton("фев.", 2);
		addToggleButton("март", 3);
		addToggleButton("апр.", 4);
		addToggleButton("май", 5);
		addToggleButton("июнь", 6);
		addToggleButton("июль", 7);
		addToggleButton("авг.", 8);
		addToggleButton("сен.", 9);
		addToggleButton("окт.", 10);
		addToggleButton("ноя.", 11);
		addToggleButton("дек.", 12);
		addValueChangeHandler(event -> callOnValueChanged());
		// настраиваем года
		yearPicker = new YearPicker();
		yearPicker.addValueChangeHandler(event -> callOnValueChanged());
		add(new FillToolItem());
		add(yearPicker);
		// Runs before any outside handler can be registered, so listeners added after construction
		// do not receive this first event.
		resetDate();
	}
	
	public void resetDate() {
		final Date d = new Date();
		int m = d.getMonth();
		int y = d.getYear();
		yearPicker.setValue(y + 1900);
		// Date.getMonth is zero-based while the button ids start at 1, e.g. March gives 2 and
		// presses button 3.
		setPressedToggleButton(m + 1, true);
		callOnValueChanged();
	}

	private void callOnValueChanged() {
		if (!supressEvent)
			fireEvent(new DatesValueChangeEvent(getPressedButtonId().toString(), yearPicker.getValue().toString()));
	}
	
	public void setYearMonth(String yearStr, String monthStr, boolean supressEvent) {
		// Ints.tryParse yields null for text that is not a number, and unboxing that into int
		// throws NullPointerException before any state changes.
		int y = Ints.tryParse(yearStr);
		int m = Ints.tryParse(monthStr);
		this.supressEvent = supressEvent;
		// The year is set before the month, whose toggle fires the event, so an unsuppressed event
		// carries the new month and year.
		yearPicker.setValue(y);
		setPressedToggleButton(m, true);
		this.supressEvent = false;		
	}
	
	public void setYearMonth(int year, int month, boolean supressEvent) {
		this.supressEvent = supressEvent;
		yearPicker.setValue(year);
		setPressedToggleButton(month, true);
		this.supressEvent = false;		
	}	
	
	public String getMonth() {
		return getPressedButtonId().toString();
	}
	
	public String getYear() {
		return yearPicker.getValue().toString();
	}
	
	@Override
	public HandlerRegistration addDatesValueChangeEventHandler(DatesValueChangeEvent.DatesValueChangeEventHandler handler) {
		return addHandler(handler, DatesValueChangeEvent.TYPE);
	}


}
