/*
 * Shows a date picker inside a menu and re-fires the picker's value changes as the menu's own
 * ValueChangeEvents, so code listening on the menu learns of a picked date. The constructor
 * applies the date menu appearance, hides the separator and turns off scrolling.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.sencha.gxt.widget.core.client.DatePicker;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.Date;

public class PickerMenu<T extends DatePicker> extends Menu implements HasValueChangeHandlers<Date> {
    protected T picker;

    public PickerMenu(T picker) {
        super();
        this.picker = picker;
        picker.addValueChangeHandler(new ValueChangeHandler<Date>() {
            @Override
            public void onValueChange(ValueChangeEvent<Date> event) {
                onPickerSelect(event);
            }
        });
        add(picker);
        getAppearance().applyDateMenu(getElement());
        this.plain = true;
        this.showSeparator = false;
        setEnableScrolling(false);
    }

    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    public void focus() {
        picker.focus();
    }

    public Date getDate() {
        return picker.getValue();
    }

    public void setDate(Date date) {
        picker.setValue(date);
    }

    public T getDatePicker() {
        return picker;
    }

    /**
     * Passes on the picker's own event object; a subclass can override this to act on a pick
     * before firing, or instead of it.
     */
    protected void onPickerSelect(ValueChangeEvent<Date> event) {
        fireEvent(event);
    }

}
