/*
 * Form field holding a StateBoxState, rendered by a StateBoxCell that can be limited to a given
 * list of states. setValue maps null to Unchecked, so the field never holds null through that
 * method.
 */
package ru.ralvotec.abi.common.gwt.client.widgets;

import com.sencha.gxt.widget.core.client.form.Field;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;

public class StateBox extends Field<StateBoxState> {

    protected StateBox(StateBoxCell cell) {
        super(cell);
    }

    public StateBox(List<StateBoxState> allowedStates) {
        this(new StateBoxCell(allowedStates));
    }

    public StateBox() {
        this(new StateBoxCell());
    }

    @Override
    public void setValue(StateBoxState value) {
        if (value == null) {
            // A null value becomes Unchecked, so clearing the field shows the unchecked state
            // rather than an empty one.
            super.setValue(StateBoxState.Unchecked);
        } else {
            super.setValue(value);
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

}
