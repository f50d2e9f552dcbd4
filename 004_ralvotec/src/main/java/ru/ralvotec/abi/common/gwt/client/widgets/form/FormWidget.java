/*
 * Lays out a GXT form as a vertical column in which each field or widget, optionally wrapped in a
 * FieldLabel, becomes a full-width row. After nowrap(), later additions go side by side into one
 * horizontal row until wrap() is called. Buttons gather in a single button bar created by the
 * first addButton call. Validation and field listing are handed to the FormPanel.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.google.gwt.layout.client.Layout;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.InsertResizeContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.Field;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.IsField;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;

public class FormWidget extends CompositeLayout {

    private FormPanel form;
    private VerticalLayoutContainer container;
    private ButtonBar buttonBar;
    /**
     * Read when a label is created, so setLabelWidth affects only labels added afterwards.
     */
    private int labelWidth = 120;
    /**
     * -1 means addField leaves the field's width as it is.
     */
    private int fieldWidth = -1;

    /**
     * One shared instance: width ratio 1 fills the column, height -1 keeps each widget's own
     * height.
     */
    private VerticalLayoutContainer.VerticalLayoutData fieldDefaultLayoutData = new VerticalLayoutContainer.VerticalLayoutData(1, -1);
    /**
     * Null while items go straight into the vertical column.
     */
    private InsertResizeContainer nowrapContainer;

    public FormWidget() {
        form = new FormPanel();
        container = new VerticalLayoutContainer();
        form.add(container);
        this.initWidget(form);
    }

    /**
     * A set fieldWidth is applied in pixels before the field is added, e.g. 200 gives "200px".
     */
    public void addField(Field<?> field, String labelText) {
        if (fieldWidth != -1)
            field.setWidth(fieldWidth + "px");
        addWidget(field, labelText);
    }

    public void addWidget(Widget widget, String labelText) {

        if (labelText != null) {
            FieldLabel label = new FieldLabel(widget, labelText);
            label.setLabelWidth(labelWidth);
            // In a nowrap row the first item gets zero margins and each later one a 5 px left
            // margin; the zero-margin data set just before is overwritten in that case.
            if (nowrapContainer != null) {
                label.setLayoutData(new HorizontalLayoutContainer.HorizontalLayoutData(-1, -1, new Margins(0)));
                if (nowrapContainer.getWidgetCount() > 0)
                    label.setLayoutData(new HorizontalLayoutContainer.HorizontalLayoutData(-1, -1, new Margins(0, 0, 0, 5)));
                nowrapContainer.add(label);
            } else {
                container.add(label, fieldDefaultLayoutData);
            }
        } else {
            if (nowrapContainer != null) {
                widget.setLayoutData(new HorizontalLayoutContainer.HorizontalLayoutData(-1, -1, new Margins(0)));
                if (nowrapContainer.getWidgetCount() > 0)
                    widget.setLayoutData(new HorizontalLayoutContainer.HorizontalLayoutData(-1, -1, new Margins(0, 0, 0, 5)));
                nowrapContainer.add(widget);
            } else {
                container.add(widget, fieldDefaultLayoutData);
            }
        }

    }

    /**
     * The bar is created once, as a 30 px row at the current end of the column, so rows added
     * after the first button appear below it.
     */
    public void addButton(Widget button) {
        if (buttonBar == null) {
            buttonBar = new ButtonBar();
            buttonBar.setHeight(30);
            container.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(1, 30));
        }
        buttonBar.add(button);
    }

    public void add(Widget widget) {
        addWidget(widget, null);
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public boolean validate() {
        return form.isValid();
    }

    public void clearValidation() {
        // Assumes every field the panel reports is a Field; each one has its invalid marking
        // cleared.
        form.getFields().forEach(f -> ((Field<?>) f).clearInvalid());
    }

    public void setFieldWidth(int fieldWidth) {
        this.fieldWidth = fieldWidth;
    }

    /**
     * Each call appends a new 30 px horizontal row, and later items go into it; earlier rows keep
     * their content.
     */
    public void nowrap() {
        nowrapContainer = new HorizontalLayoutContainer();
        container.add(nowrapContainer, new VerticalLayoutContainer.VerticalLayoutData(1, 30));
    }

    /**
     * Only drops the reference, so the row stays in the form and later items return to the
     * vertical column.
     */
    public void wrap() {
        nowrapContainer = null;
    }

    public List<IsField<?>> getFields() {
        return form.getFields();
    }

    /**
     * Has no effect before the first addButton, since the bar does not exist yet; BEGIN packs
     * buttons at the start, and every other alignment packs them at the end.
     */
    public void setButtonsAlignment(Layout.Alignment buttonsAlignment) {
        if (buttonBar != null)
            switch (buttonsAlignment) {
                case BEGIN:
                    buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.START);
                    break;
                default:
                    buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.END);
            }
    }
}
