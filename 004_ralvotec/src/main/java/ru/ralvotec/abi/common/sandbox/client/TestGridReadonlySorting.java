/*
 * Sandbox view with a small in-memory grid that has no REST source. It is filled with ten rows
 * whose name numbers run opposite to their ids, so sorting by either column gives reversed orders.
 */
package ru.ralvotec.abi.common.sandbox.client;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.common.sandbox.client.common.TestNamedModel;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestGridReadonlySorting extends CompositeLayout {

    /**
     * Assigned inside the layout expression so the constructor can fill the store afterward.
     */
    private CompositeGrid<TestNamedModel> grid;

    public TestGridReadonlySorting() {
        initWidget(UI.containers().vertical()
                .add(grid = UI.grid(TestNamedModel.class).key(TestNamedModel::getId)
                        .column("id", TestNamedModel::getId, 50).column("name", TestNamedModel::getName)
                        .build(), 300, 200)
                .build());
        // Names run opposite to ids: i=0 gives id 0 and "name#10", and i=9 gives id 9 and
        // "name#1".
        for (int i = 0; i < 10; i++) {
            grid.getStore().add(new TestNamedModel(i, "name#" + (10 - i)));
        }
    }
}
