/*
 * A Property holding a name, a value and an edit style that defaults to Text. The state-box
 * members are fixed: getValues, getStateValue and getAllowedStates return null, setStateValue
 * ignores its argument, and hasStateBox and isReadOnly return false.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import java.util.List;

/**
 * Plain named property with a mutable value and edit style; it has no state box and is never
 * read-only.
 */
public class SimpleProperty implements Property {
    private String name;
    private Object value;
    private EditStyle editStyle = EditStyle.Text;

    public SimpleProperty() {
    }

    public SimpleProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * The value cast to the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueAs() {
        // Unchecked: T is inferred at the call site, so a wrong type fails with ClassCastException
        // where the result is used, not here.
        return (T) value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object[] getValues() {
        // Null rather than an empty array, so callers must check for null.
        return null;
    }

    @Override
    public EditStyle getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(EditStyle editStyle) {
        this.editStyle = editStyle;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public StateBoxState getStateValue() {
        return null;
    }

    @Override
    public void setStateValue(StateBoxState value) {
    }

    @Override
    public List<StateBoxState> getAllowedStates() {
        return null;
    }

    @Override
    public boolean hasStateBox() {
        return false;
    }
}
