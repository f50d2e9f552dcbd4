package ru.ralvotec.abi.common.gwt.client.ui.actions.states;

import com.google.common.base.Preconditions;

import java.util.List;

import ru.ralvotec.common.shared.util.Lists;

/**
 * Стратегия смены состояния действия
 * <hr>
 * Смена состояния происходит в последовательности, определенной при создании стратегии
 */
public class RolloverActionStateChangeStrategy implements StateChangeStrategy {

    private final List<ActionState> allowedStates;

    /**
     * Создание стратегии
     *
     * @param allowedStates the allowed states
     */
    public RolloverActionStateChangeStrategy(List<ActionState> allowedStates) {
        // Null or empty lists are rejected here, so getNextState can always fall back to element
        // 0.
        Preconditions.checkArgument(!Lists.isNullOrEmpty(allowedStates), "Пустой список доступных действий");
        this.allowedStates = allowedStates;
    }

    @Override
    public ActionState getNextState(ActionState state) {
        int index = allowedStates.indexOf(state);
        // Moves through the list cyclically, and an unknown state or the last one yields the
        // first. Example: with [A,B,C], A gives B, C gives A, and an unknown state gives A.
        return index >= 0 && allowedStates.size() != index + 1 ? allowedStates.get(index + 1) : allowedStates.get(0);
    }

}
