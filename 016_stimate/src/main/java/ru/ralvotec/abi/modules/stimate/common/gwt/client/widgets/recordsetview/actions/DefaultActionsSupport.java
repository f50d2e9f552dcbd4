/*
 * Adds a read-mode toggle and a save-selection toggle after a separator at the end of the context
 * menu, and marks both permanently enabled. On each actions update the read-mode action is set
 * checked when the context is not editable. Running the read-mode command updates editability from
 * the action's state, then refreshes the view and the actions.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.actions;

import com.sencha.gxt.widget.core.client.menu.Menu;

import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommandContext;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.ActionState;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.StimateUI;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;

public class DefaultActionsSupport extends BaseActionsSupport {
    public DefaultActionsSupport(RecordSetContext<?> recordSetContext) {
        super(recordSetContext);
    }

    @Override
    public void setup() {
        super.setup();
        // Runs after super.setup, when both actions are already in the context list.
        recordSetContext.getActions().setPermanentEnabled(
                "changeReadMode",
                "saveSelection"
        );
    }

    @Override
    protected ActionsList buildActionList() {
        return StimateUI.stimateActions()
                .changeReadMode(this::changeReadMode)
                .saveSelection(this::saveSelection)
                .build();
    }

    @Override
    protected void updateActions(ActionsList actions) {
        super.updateActions(actions);

        // Checked means read-only, so an editable context gives UNCHECKED.
        actions.get("changeReadMode").setState(recordSetContext.isEditable() ? ActionState.UNCHECKED : ActionState.CHECKED);
    }

    @Override
    protected void addToMenu() {
        super.addToMenu();
        ActionsList actions = recordSetContext.getActions();
        Menu menu = recordSetContext.getMenu();
        addMenuSeparator(menu);
        bindActionToMenu(actions, menu, "changeReadMode");
        bindActionToMenu(actions, menu, "saveSelection");
    }

    private void changeReadMode(ActionCommandContext ctx) {
        // The comparison with the current value skips the refresh when the state already matches.
        boolean editable = "UNCHEKED".equals(ctx.getAction().getState().getId());
        if (recordSetContext.isEditable() != editable) {
            recordSetContext.setEditable(editable);
            if (gridView != null)
                gridView.updateEditable();
            // Re-runs the updater chain, which re-derives the toggle's state from the new
            // editability.
            recordSetContext.updateActions();
        }
    }

    private void saveSelection(ActionCommandContext ctx) {
        // Uses gridView without a null check; only the state id "CHECKED" turns the mode on.
        gridView.setSaveSelectionModeEnable("CHECKED".equals(ctx.getAction().getState().getId()));
    }
}
