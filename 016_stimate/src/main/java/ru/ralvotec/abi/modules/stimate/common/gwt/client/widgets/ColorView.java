/*
 * Lets the user pick a colour with three spinners limited to 0–255, one per channel, and shows the
 * mix in an 80×80 px swatch to their left. setValue reads a record's id as an integer colour,
 * converts it to a hex string through ColorUtils and spreads that string over the spinners.
 * getValue goes the other way: it packs the current channels into an integer that becomes the new
 * record's id, with display text from ColorUtils. Every spinner change reaches onValueChange and
 * repaints the swatch. Validation always passes.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.IntegerSpinnerField;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ColorUtils;

public class ColorView extends CompositeLayout implements SelectRecordValueDialog.SelectableRecordValueView, ValueChangeHandler<Integer> {
    /**
     * Set once in createContainer. They are read by getValue and by every swatch repaint, so
     * setValue must not be called before the constructor has finished.
     */
    private IntegerSpinnerField redField, greenField, blueField;

    private Label colorSample;

    public ColorView() {
        initWidget(createContainer());
    }

    private Widget createContainer() {
        VerticalLayoutContainer vlContainer = new VerticalLayoutContainer();
        redField = createColorSpinner();
        greenField = createColorSpinner();
        blueField = createColorSpinner();
        vlContainer.add(new FieldLabel(redField, "Красный:"), new VerticalLayoutContainer.VerticalLayoutData(1, 0));
        vlContainer.add(new FieldLabel(greenField, "Зеленый:"), new VerticalLayoutContainer.VerticalLayoutData(1, 0));
        vlContainer.add(new FieldLabel(blueField, "Синий:"), new VerticalLayoutContainer.VerticalLayoutData(1, 0));
        colorSample = new Label();
        colorSample.setHeight("80px");
        colorSample.setWidth("80px");
        HorizontalLayoutContainer hlContainer = new HorizontalLayoutContainer();
        hlContainer.add(colorSample);
        // The swatch keeps its fixed 80 px size, and the spinner column gets the width that is
        // left.
        hlContainer.add(vlContainer, new HorizontalLayoutContainer.HorizontalLayoutData(1, 0));
        return hlContainer;
    }

    private IntegerSpinnerField createColorSpinner() {
        IntegerSpinnerField spinnerField = new IntegerSpinnerField();
        // Starting at 0 means a view that never got setValue reports channels 0, 0, 0 from
        // getValue.
        spinnerField.setValue(0);
        spinnerField.setMinValue(0);
        spinnerField.setMaxValue(255);
        // The view itself is the handler, so a change in any of the three spinners goes through
        // onValueChange and repaints the swatch.
        spinnerField.addValueChangeHandler(this);
        return spinnerField;
    }

    @Override
    public void setValue(Cell.Context cellContext, RecordValue recordValue) {
        if (recordValue != null) {
            // A null record or a null or empty id leaves the spinners as they were, but the swatch
            // is still repainted below.
            if (!Strings.isNullOrEmpty(recordValue.getId())) {
                // Integer.parseInt throws NumberFormatException when the id is not a decimal
                // integer, and nothing here catches it.
                String hexColor = ColorUtils.delphiColorToHtmlColor(Integer.parseInt(recordValue.getId()));
                setFieldValues(hexColor);
            }
        }
        updateCurrentColor();
    }

    private void setFieldValues(String hexColor) {
        redField.setValue(ColorUtils.getRValue(hexColor));
        greenField.setValue(ColorUtils.getGValue(hexColor));
        blueField.setValue(ColorUtils.getBValue(hexColor));
        updateCurrentColor();
    }

    @Override
    public RecordValue getValue() {
        // The value is built from whatever the spinners hold now, with cleared ones read as 0. Its
        // id is the decimal string of the packed integer, so it can go back through setValue.
        int delphiColor = ColorUtils.toDelphiColor(channel(redField), channel(greenField), channel(blueField));
        return new RecordValue(String.valueOf(delphiColor), ColorUtils.getRGBStringRepresentation(delphiColor));
    }

    @Override
    public void onValueChange(ValueChangeEvent<Integer> event) {
        updateCurrentColor();
    }

    private void updateCurrentColor() {
        setColor(ColorUtils.toHtmlColor(channel(redField), channel(greenField), channel(blueField)));
    }

    /**
     * A cleared spinner counts as 0.
     */
    private int channel(IntegerSpinnerField field) {
        return field.getValue() != null ? field.getValue() : 0;
    }

    private void setColor(String color) {
        colorSample.getElement().getStyle().setBackgroundColor(color);
    }

    @Override
    public void validate(SelectRecordValueDialog.ValidationCallBack callBack) {
        // Always reports success. The spinners' min and max are the only limits on the values.
        callBack.onValidateResult(true);
    }

}
