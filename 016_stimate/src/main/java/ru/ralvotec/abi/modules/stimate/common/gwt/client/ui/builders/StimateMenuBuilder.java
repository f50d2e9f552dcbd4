/*
 * Menu builder whose shorthand methods place the Stimate actions by id from the given ActionsList.
 * The ids must match the ones that StimateActionsBuilder registers. defaultActions adds the
 * read-mode toggle first, then the selection toggle.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.builders;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.builders.MenuBuilder;

public class StimateMenuBuilder<T extends StimateMenuBuilder<T>> extends MenuBuilder<T> {

    public StimateMenuBuilder(ActionsList actions) {
        super(actions);
    }

    public T create() {
        return action("create");
    }

    public T delete() {
        return action("delete");
    }

    public T save() {
        return action("save");
    }

    public T rejectChanges() {
        return action("rejectChanges");
    }

    public T changeReadMode() {
        return action("changeReadMode");
    }

    public T saveSelection() {
        return action("saveSelection");
    }

    public T defaultActions() {
        return changeReadMode().saveSelection();
    }
}
