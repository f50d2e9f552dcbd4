/*
 * Sandbox view with a toolbar and a context menu that share one actions list, above a REST-backed
 * paged grid whose name column can be edited inline. The edit handler reports the action's id, and
 * the checkedStatesTest handler reports the id of its current state. Both reports appear as
 * workspace info messages.
 */
package ru.ralvotec.abi.common.sandbox.client;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.actions.states.ActionState;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.sandbox.client.common.TestNamedModel;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestGridPagingRest;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestGridInlineEditing extends CompositeLayout {

    public TestGridInlineEditing() {
        // The edit action is given three named states, and checkedStatesTest the checked and
        // unchecked pair. Each handler reads its action from the context passed at invocation.
        ActionsList actions = UI.actions()
                .edit(context -> Application.getWorkspace().info("", context.getAction().getId(), null))
                .states(
                        new ActionState("state1", "state1-title", "state1-hint", null),
                        new ActionState("state2", "state2-title", "state2-hint", null),
                        new ActionState("state3", "state3-title", "state3-hint", null))
                .action("checkedStatesTest", "checkedStatesTest", context -> Application.getWorkspace().info("", context.getAction().getState().getId(), null))
                .states(ActionState.CHECKED, ActionState.UNCHECKED)
                .buildActionsList();
        // Declared outside the layout expression so the built grid can still be reached after
        // initWidget to attach the menu.
        CompositeGrid<TestNamedModel> grid;
        initWidget(UI.containers().vertical()
                .add(UI.toolbar().actions(actions), 1, -1)
                .add(grid = UI.grid(TestNamedModel.class).key(TestNamedModel::getId)
                        .column("id", TestNamedModel::getId, 50).path("id")
                        .textColumn("name", TestNamedModel::getName, TestNamedModel::setName).path("name")
                        .restWithPaging(TestGridPagingRest.$, TestGridPagingRest::pageRequest).inlineEditing()
                        .rowStatusColumn()
                        .build(), 1, 1)
                .build());
        // The menu is built from the same actions list as the toolbar, so both offer the same
        // actions.
        grid.setContextMenu(UI.menu(actions).allActions().build());
    }
}
