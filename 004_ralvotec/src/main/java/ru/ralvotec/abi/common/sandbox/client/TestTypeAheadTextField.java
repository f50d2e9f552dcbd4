/*
 * Shows a TypeAheadTextField in a form above a text area and appends each value the field reports
 * through its value-change handler to the area, one per line.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.google.gwt.user.client.ui.TextArea;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.TypeAheadTextField;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestTypeAheadTextField extends CompositeLayout {

    private TypeAheadTextField typeAheadTextField;
    private TextArea log;

    public TestTypeAheadTextField() {
        initWidget(UI.containers().vertical()
            .add(UI.form()
                .widget("TypeAheadTextField", typeAheadTextField = new TypeAheadTextField())
                .build())
            .add(log = new TextArea(), 1.0, 300)
            .build());

        typeAheadTextField.addValueChangeHandler(e -> log(e.getValue()));
    }

    private void log(String value) {
        // Appends rather than replaces, so the area keeps a running record of values in order.
        log.setText(log.getText() + value + "\n");
    }

}
