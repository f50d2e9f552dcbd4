/*
 * Contract for one row of an editable property list: a named value with optional choices, its
 * editor kind, a read-only flag and an optional state box limited to allowed states.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import java.util.List;

public interface Property {
    public String getName();

    public Object getValue();

    public void setValue(Object value);

    public Object[] getValues();

    public EditStyle getEditStyle();

    public boolean isReadOnly();
    
    public StateBoxState getStateValue();
    
    public void setStateValue(StateBoxState value);
    
    public List<StateBoxState> getAllowedStates();
    
    public boolean hasStateBox();

    public static enum EditStyle {
        Custom, Text, ComboBox, Date
    }
}
