/*
 * Fills an AbiMenu with actions from an ActionsList, either all of them or chosen by id, plus
 * separators in call order. The self-typed generic parameter lets subclasses keep their own type
 * through the chain, and build() returns the same menu instance each time.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

import com.google.common.base.Preconditions;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiMenu;

public class MenuBuilder<T extends MenuBuilder<T>> extends BaseBuilder<T, Menu> {

    protected final AbiMenu menu = new AbiMenu();
    protected ActionsList actions;

    public MenuBuilder(ActionsList actions) {
        this.actions = actions;
    }

    public T allActions() {
        actions.addTo(menu);
        return self();
    }

    public T action(String actionId) {
        Action action = actions.get(actionId);
        // An unknown id throws NullPointerException naming the id, before anything is added to the
        // menu.
        Preconditions.checkNotNull(action, "Action with id = " + actionId + " not found!");
        action.addTo(menu);
        return self();
    }

    public T separator() {
        menu.add(new SeparatorMenuItem());
        return self();
    }

    @Override
    public Menu build() {
        return menu;
    }
}
