/*
 * States of a state box plus helpers that cycle through the states allowed by an integer bitfield,
 * where bit 1 << ordinal allows that state. A null mask, or one that allows no state, falls back
 * to Unchecked and Checked, and a null or unknown order maps to Unchecked. The Int methods combine
 * both steps: decode the current order and the mask, then step forward or back with wrap-around
 * and return the new ordinal.
 */
package ru.ralvotec.abi.common.gwt.client.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum StateBoxState {
    Unchecked,
    Checked,

    LeftArrow, UpArrow, Horizontal, Vertical, RightArrow, DownArrow,

    Bullet, Required, LeftArrowBlue, RightArrowRed, Unknown, Reject;

    /**
     * Fallback list, read-only so callers receiving it cannot change it.
     */
    public static final List<StateBoxState> defaultListStates;

    static {
        defaultListStates = Collections.unmodifiableList(
                Arrays.asList(StateBoxState.Unchecked, StateBoxState.Checked));
    }

    /**
     * Bit {@code 1 << ordinal} of the bitfield allows the state with that ordinal.
     */
    public static List<StateBoxState> getStateFromBitfield(Integer allowedValues) {
        if (allowedValues == null)
            return defaultListStates;

        List<StateBoxState> allowedStates = new ArrayList<>();

        for (StateBoxState state : StateBoxState.values()) {
            // Only ordinals 0 to 15 exist, so higher bits are ignored; for example mask 5 (bits 0
            // and 2) yields Unchecked and LeftArrow.
            if (((1 << state.ordinal()) & allowedValues) != 0)
                allowedStates.add(state);
        }
        return allowedStates.isEmpty() ? defaultListStates : allowedStates;
    }

    public static StateBoxState byOrder(Integer order) {
        if (order != null) {
            for (StateBoxState state : StateBoxState.values()) {
                if (state.ordinal() == order)
                    return state;
            }
        }
        return StateBoxState.Unchecked;
    }

    /**
     * Example: value 2 with mask 5 gives LeftArrow in [Unchecked, LeftArrow]; it is last, so the
     * result wraps to Unchecked, ordinal 0.
     */
    public static int getNextValueInt(Integer value, Integer allowedValues) {
        return StateBoxState.getNextValue(StateBoxState.byOrder(value),
                StateBoxState.getStateFromBitfield(allowedValues)).ordinal();
    }

    public static int getPrevValueInt(Integer value, Integer allowedValues) {
        return StateBoxState.getPrevValue(StateBoxState.byOrder(value),
                StateBoxState.getStateFromBitfield(allowedValues)).ordinal();
    }

    public static StateBoxState getNextValue(StateBoxState value, List<StateBoxState> allowedValues) {
        int index = allowedValues.indexOf(value);

        // A value not in the list, or the last one, wraps to the first element.
        return index < 0 || allowedValues.size() == index + 1 ? allowedValues.get(0) : allowedValues.get(index + 1);
    }

    public static StateBoxState getPrevValue(StateBoxState value, List<StateBoxState> allowedValues) {
        int index = allowedValues.indexOf(value);

        // A value not in the list, or the first one, wraps to the last element; the list must be
        // non-empty.
        return index <= 0 ? allowedValues.get(allowedValues.size() - 1) : allowedValues.get(index - 1);
    }

    public static StateBoxState getNewValue(boolean isPrev, StateBoxState value, List<StateBoxState> allowedValues) {
        return isPrev ? getPrevValue(value, allowedValues) : getNextValue(value, allowedValues);
    }
}
