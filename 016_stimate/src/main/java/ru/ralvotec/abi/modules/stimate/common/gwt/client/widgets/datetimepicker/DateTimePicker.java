package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.datetimepicker;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.user.client.DOM;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.client.util.DateWrapper;
import com.sencha.gxt.widget.core.client.ComponentHelper;
import com.sencha.gxt.widget.core.client.form.NumberPropertyEditor;
import com.sencha.gxt.widget.core.client.form.SpinnerField;

import java.util.Date;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiDatePicker;

/**
 * Date picker with hours and minutes below the calendar. The value is the day chosen in the calendar
 * at the time set in the fields; choosing a day keeps the time, setting a value from outside sets
 * the fields to its time.
 */
public class DateTimePicker extends AbiDatePicker {

	private final SpinnerField<Integer> hours = createSpinner(23);
	private final SpinnerField<Integer> minutes = createSpinner(59);
	/**
	 * True while the calendar itself sets its value (a day click or a key), so the fields keep their
	 * time.
	 */
	private boolean keepTime;

	public DateTimePicker() {
		super();
		XElement timeRow = DOM.createDiv().cast();
		timeRow.getStyle().setProperty("textAlign", "center");
		timeRow.getStyle().setProperty("padding", "2px");
		timeRow.appendChild(hours.getElement());
		XElement separator = DOM.createSpan().cast();
		separator.setInnerText(" : ");
		timeRow.appendChild(separator);
		timeRow.appendChild(minutes.getElement());
		getElement().appendChild(timeRow);
		hours.getElement().getStyle().setProperty("display", "inline-block");
		minutes.getElement().getStyle().setProperty("display", "inline-block");
	}

	private static SpinnerField<Integer> createSpinner(int max) {
		SpinnerField<Integer> field = new SpinnerField<Integer>(new NumberPropertyEditor.IntegerPropertyEditor());
		field.setMinValue(0);
		field.setMaxValue(max);
		field.setIncrement(1);
		field.setAllowDecimals(false);
		field.setAllowNegative(false);
		field.setWidth(50);
		field.setValue(0);
		return field;
	}

	@Override
	public Date getValue() {
		Date day = super.getValue();
		if (day == null)
			return null;
		return new DateWrapper(day).clearTime().addHours(getTimePart(hours)).addMinutes(getTimePart(minutes)).asDate();
	}

	@Override
	public void setValue(Date date, boolean fireEvents) {
		if (date != null && !keepTime) {
			DateWrapper dateWrapper = new DateWrapper(date);
			hours.setValue(dateWrapper.getHours());
			minutes.setValue(dateWrapper.getMinutes());
		}
		super.setValue(date, false);
		if (fireEvents)
			ValueChangeEvent.fire(this, getValue());
	}

	@Override
	protected void onDayClick(XElement e) {
		keepTime = true;
		try {
			super.onDayClick(e);
		} finally {
			keepTime = false;
		}
	}

	@Override
	protected void handlerKeyPress(com.google.gwt.dom.client.NativeEvent evt) {
		keepTime = true;
		try {
			super.handlerKeyPress(evt);
		} finally {
			keepTime = false;
		}
	}

	private static int getTimePart(SpinnerField<Integer> field) {
		Integer value = field.getCurrentValue();
		return value != null ? value : 0;
	}

	/**
	 * The time fields are not child widgets of the picker, so they are attached by hand to get
	 * events.
	 */
	@Override
	protected void doAttachChildren() {
		super.doAttachChildren();
		ComponentHelper.doAttach(hours);
		ComponentHelper.doAttach(minutes);
	}

	@Override
	protected void doDetachChildren() {
		super.doDetachChildren();
		ComponentHelper.doDetach(hours);
		ComponentHelper.doDetach(minutes);
	}

	@Override
	protected void onEnable() {
		super.onEnable();
		hours.enable();
		minutes.enable();
	}

	@Override
	protected void onDisable() {
		super.onDisable();
		hours.disable();
		minutes.disable();
	}
}
