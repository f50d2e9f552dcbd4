/*
 * Static factory for the Stimate menu and actions builders. It has no state and cannot be
 * instantiated. The menu builder takes an ActionsList, such as the one StimateActionsBuilder.build
 * returns.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.ui;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.builders.StimateActionsBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.builders.StimateMenuBuilder;

/**
 * Фабрика построителей UI интерфейса Стимейта
 */
public final class StimateUI {

    private StimateUI() {
    }

    public static StimateMenuBuilder<?> stimateMenu(ActionsList actions) {
        return new StimateMenuBuilder<>(actions);
    }

    public static StimateActionsBuilder<?> stimateActions() {
        return new StimateActionsBuilder<>();
    }

}
