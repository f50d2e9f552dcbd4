/*
 * Places a tree of parameter groups in a resizable west pane, with the ParamValuesView grid in the
 * centre. The grid's runtime context is built on the tree's GroupsContext, and any change of tree
 * selection reloads the whole grid. For SelectRecordValueDialog it returns the selected group as a
 * RecordValue: its id plus its backslash-joined path. Given a value, it selects that group, or
 * reloads the root groups with that id when the group is not yet in the tree's store.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.params;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.SelectRecordValueDialog;

public class ParamsView extends CompositeLayout implements SelectRecordValueDialog.SelectableRecordValueView
{
    private final ObjectGroupsPanel tree;
    private final ParamValuesView paramValuesView;

    public ParamsView()
    {
        this(true);
    }

    public ParamsView(boolean loadData)
    {
        GroupsContext treeContext = new GroupsContext("106", "0");
        StimateRuntimeContext valuesContext = new StimateRuntimeContext("0", treeContext);

        // The tree panel and its rpc get the same GroupsContext instance that the grid's context
        // wraps.
        this.tree = new ObjectGroupsPanel(treeContext, new BaseObjectGroupsPanelRpc("params", treeContext));
        this.tree.setHeaderVisible(false);
        this.tree.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>()
        {
            @Override
            public void onSelectionChanged(SelectionChangedEvent<TreeItem> event)
            {
                updateRegEntryEditor();
            }
        });
        // With loadData false the tree starts empty; setValue can still fill it through
        // reloadRootObjectGroups.
        if(loadData)
        {
            this.tree.loadObjectGroups(null, null);
        }

        // Uses the default of loading once rendered.
        this.paramValuesView = new ParamValuesView(valuesContext);

        initWidget(createContainer(tree, paramValuesView));
    }

    /**
     * Walks from the item up to the root through the store's parents, adding each text to the
     * front. For root "A", child "B" and leaf "C", it builds "C", then "B\C", then "A\B\C". A null
     * item gives an empty string.
     */
    protected String calculateFullPath(TreeItem treeItem)
    {
        StringBuilder sb = new StringBuilder();
        while (treeItem != null)
        {
            String text = sb.length() > 0 ? (treeItem.getText() + "\\") : treeItem.getText();
            sb.insert(0, text);
            treeItem = tree.getGroupsTreeGrid().getTreeStore().getParent(treeItem);
        }
        return sb.toString();
    }


    protected void updateRegEntryEditor()
    {
        paramValuesView.reloadAll();
    }

    protected Widget createContainer(IsWidget masterView, IsWidget detailsView)
    {
        AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();
        BorderLayoutContainer.BorderLayoutData layoutData = new BorderLayoutContainer.BorderLayoutData();
        // West pane is 300 wide, with a draggable splitter, and can float.
        layoutData.setSize(300);
        layoutData.setFloatable(true);
        layoutData.setSplit(true);
        layoutData.setMargins(new Margins(2));

        container.setWestWidget(masterView, layoutData);

        // A fresh layout data for the centre, so the west pane's size, split and float settings do
        // not carry over.
        layoutData = new BorderLayoutContainer.BorderLayoutData();
        layoutData.setMargins(new Margins(2));

        ContentPanel contentPanel = new ContentPanel();
        contentPanel.add(detailsView);
        contentPanel.setHeaderVisible(false);

        container.setCenterWidget(contentPanel, layoutData);

        return container;
    }

    public void setValue(Cell.Context cellContext, RecordValue recordValue)
    {
        String id = recordValue != null ? recordValue.getId() : null;

        // An id not yet in the loaded store is handed to reloadRootObjectGroups; a known id is
        // selected directly.
        if(tree.getGroupsTreeGrid().getTreeStore().findModelWithKey(id) == null)
        {
            tree.reloadRootObjectGroups(id);
        }
        else
        {
            tree.selectItem(id);
        }
    }

    public RecordValue getValue()
    {
        if(tree.getSelectedItem() != null)
        {
            return new RecordValue(tree.getSelectedItem().getId(), calculateFullPath(tree.getSelectedItem()));
        }
        // With no selection it returns an empty RecordValue rather than null.
        return new RecordValue();
    }

    public void validate(SelectRecordValueDialog.ValidationCallBack validationCallBack)
    {
        // Every state is reported as valid.
        validationCallBack.onValidateResult(true);
    }
}
