/*
 * Sandbox view showing a read-only grid of TestNamedModel rows keyed by id. The rows are loaded
 * page by page from TestGridPagingRest through its pageRequest method. Unlike the inline-editing
 * view, no column has a setter.
 */
package ru.ralvotec.abi.common.sandbox.client;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.sandbox.client.common.TestNamedModel;
import ru.ralvotec.abi.common.sandbox.client.rpc.TestGridPagingRest;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestGridPaging extends CompositeLayout {

    public TestGridPaging() {
        // Each column pairs a getter with a path string matching the model property.
        initWidget(UI.containers().vertical()
                .add(UI.grid(TestNamedModel.class).key(TestNamedModel::getId)
                        .column("id", TestNamedModel::getId, 50).path("id")
                        .column("name", TestNamedModel::getName).path("name")
                        .restWithPaging(TestGridPagingRest.$, TestGridPagingRest::pageRequest)
                        .build(), 1500, 500)
                .build());
    }
}
