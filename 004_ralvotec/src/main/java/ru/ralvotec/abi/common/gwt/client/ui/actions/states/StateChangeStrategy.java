package ru.ralvotec.abi.common.gwt.client.ui.actions.states;

/**
 * Стратегия смены состояния
 *
 */
public interface StateChangeStrategy {

    /**
     * Получить следующее состояние действия.
     *
     * @param state текущее состояние
     * @return следующее состояние
     */
    ActionState getNextState(ActionState state);

}
