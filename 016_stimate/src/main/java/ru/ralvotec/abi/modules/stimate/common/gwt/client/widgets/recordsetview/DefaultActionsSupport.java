/*
 * Adds the changeReadMode and saveSelection actions to a record set context and binds them to menu
 * items in the context's menu. Both commands must be supplied through their setters before setup.
 * setup validates them, builds the actions, and then builds the menu, in that order, because
 * buildMenu reads the actions back from the context that buildActions has just filled.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionAdapters;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.StimateUI;

@Deprecated
public class DefaultActionsSupport {
    protected final RecordSetContext<?> recordSetContext;
    private ActionCommand changeReadModeCommand;
    private ActionCommand saveSelectionCommand;


    public DefaultActionsSupport(RecordSetContext<?> recordSetContext) {
        this.recordSetContext = recordSetContext;
    }

    public void setChangeReadModeCommand(ActionCommand changeReadModeCommand) {
        this.changeReadModeCommand = changeReadModeCommand;
    }

    public void setSaveSelectionCommand(ActionCommand saveSelectionCommand) {
        this.saveSelectionCommand = saveSelectionCommand;
    }

    /**
     * Throws a NullPointerException if either command has not been set, before any action or menu
     * item is created.
     */
    public void setup() {
        Preconditions.checkNotNull(changeReadModeCommand);
        Preconditions.checkNotNull(saveSelectionCommand);
        buildActions();
        buildMenu();
    }

    protected void buildActions() {
        ActionsList actions = StimateUI.stimateActions()
                .changeReadMode(changeReadModeCommand)
                .saveSelection(saveSelectionCommand)
                .build();

        if (recordSetContext.getActions() == null) {
            recordSetContext.setActions(actions);
            // Whichever list ends up in the context, both actions are marked permanently enabled
            // by their ids in that list.
            actions.setPermanentEnabled("changeReadMode", "saveSelection");
        } else {
            recordSetContext.getActions().addAll(actions.getActions());
            recordSetContext.getActions().setPermanentEnabled("changeReadMode", "saveSelection");
        }

    }

    /**
     * Expects the context to already hold a menu, and appends a separator followed by the two
     * items at its end.
     */
    protected void buildMenu() {
        ActionsList actions = recordSetContext.getActions();
        Menu menu = recordSetContext.getMenu();
        addMenuSeparator(menu);
        bindActionToMenu(actions, menu, "changeReadMode");
        bindActionToMenu(actions, menu, "saveSelection");
    }


    /**
     * A separator is added only when the menu is non-empty and does not already end in one, which
     * avoids a leading or doubled separator; an empty menu gets none.
     */
    protected void addMenuSeparator(Menu menu) {
        if (menu.getWidgetCount() > 0) {
            Widget last = menu.getWidget(menu.getWidgetCount() - 1);
            if (!(last instanceof SeparatorMenuItem)) {
                menu.add(new SeparatorMenuItem());
            }
        }
    }

    /**
     * Returns false and adds nothing when the id is absent from the list; otherwise it binds a
     * fresh MenuItem to the action and appends it.
     */
    protected boolean bindActionToMenu(ActionsList actions, Menu menu, String actionId) {
        Action action = actions.get(actionId);
        if (action != null) {
            MenuItem menuItem = new MenuItem();
            action.bind(ActionAdapters.of(menuItem));
            menu.add(menuItem);
            return true;
        }
        return false;
    }

}
