/*
 * Pairs a StateBox with a read-only combo box listing the name of every StateBoxState and mirrors
 * changes both ways. A value change on the box sets the combo text, and picking a combo item sets
 * the box's state through valueOf. The names come from the enum's name(), so valueOf always finds
 * a constant.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.sencha.gxt.cell.core.client.form.ComboBoxCell;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.StringComboBox;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBox;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestStateBox extends Composite {

  private VerticalLayoutContainer container = new VerticalLayoutContainer();

  public TestStateBox() {
     HorizontalLayoutContainer hlc = new HorizontalLayoutContainer();
     // A fixed height of 30 pixels keeps the row visible in the vertical container.
     hlc.setHeight(30);
     container.add(hlc);
     
     StateBox stateBox = new StateBox(Arrays.asList(StateBoxState.values()));
     StringComboBox valuesField = new StringComboBox(Stream.of(StateBoxState.values()).map(e -> e.name()).collect(Collectors.toList()));
     stateBox.addValueChangeHandler(e -> valuesField.setValue(e.getValue().name()));
     
     // Sets the starting text by hand, since the handler above runs only on later changes.
     valuesField.setValue(stateBox.getValue().name());
     // ALL shows the whole list on the trigger, whatever text is in the box.
     valuesField.setTriggerAction(ComboBoxCell.TriggerAction.ALL);
     valuesField.setEditable(false);
     valuesField.addSelectionHandler(e -> {
       String selected = e.getSelectedItem();
       stateBox.setValue(StateBoxState.valueOf(selected));
     });

     hlc.add(stateBox);
     hlc.add(valuesField);
     
    initWidget(container);
  }
}
