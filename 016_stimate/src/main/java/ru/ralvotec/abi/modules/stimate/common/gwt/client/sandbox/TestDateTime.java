/*
 * Sandbox view for a DateTimePicker: a label shows the picker's value each time it changes, and a
 * toolbar lets the user type a date-time in a fixed pattern and push it into the picker with the
 * Set button. The text field starts filled with the current time in that same pattern, so pressing
 * Set at once sends that value through format and parse and into the picker.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.common.base.Strings;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.form.TextField;

import java.util.Date;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.datetimepicker.DateTimePicker;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestDateTime extends Composite {
    /**
     * One pattern feeds both the toolbar hint and the formatter, so the format shown to the user
     * is the one parse expects.
     */
    private static final String DTF_PATTERN = "dd.MM.yyyy HH:mm:ss";
    private static final DateTimeFormat DTF = DateTimeFormat.getFormat(DTF_PATTERN);

    private DateTimePicker dateTimePicker;
    private TextField dateTimeTextField;

    public TestDateTime(){
        Label valueLabel;

        initWidget(
                UI.containers().vertical()
                        .add(dateTimePicker = new DateTimePicker())
                        .add(
                                UI.containers().horizontal()
                                        .add(new Label("Value:"))
                                        .add(valueLabel = new Label())
                                        .build(),
                                1, 30
                        )
                        .add(
                                UI.toolbar()
                                        .label("DateTime (" + DTF_PATTERN +  ")")
                                        .widget(dateTimeTextField = new TextField())
                                        .button("Set", this::setDateTime)
                                        .build(),
                                1, 30
                        )
                        .build()
        );

        // The label shows String.valueOf of the new value, which is Date.toString rather than
        // DTF_PATTERN, and shows "null" when the value is cleared.
        dateTimePicker.addValueChangeHandler(e -> valueLabel.setText(String.valueOf(e.getValue())));
        dateTimeTextField.setValue(DTF.format(new Date()));
    }

    private void setDateTime() {
        String newDateTime = dateTimeTextField.getValue();
        // A null or empty field does nothing, so the picker keeps its current value.
        if (Strings.isNullOrEmpty(newDateTime)) return;
        // Text that does not match the pattern makes parse throw, and the picker is then left
        // unchanged.
        Date newDate = DTF.parse(newDateTime);
        dateTimePicker.setValue(newDate);
    }
}
