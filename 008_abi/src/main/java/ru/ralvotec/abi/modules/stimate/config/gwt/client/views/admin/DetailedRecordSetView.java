/*
 * Lays out a master record grid beside a panel of detail tabs and keeps the open detail tab in
 * step with the master's selection. Whenever the master selection changes, only the currently
 * selected detail tab reloads. Switching to another tab reloads the newly selected one. Hidden
 * tabs are therefore refreshed when they are shown rather than on every selection change.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LazyTabPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.RecordSetGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.BaseRecordSetView;

public class DetailedRecordSetView extends CompositeLayout {

    private boolean verticalSplit = true;
    private final LazyTabPanel<BaseRecordSetView> detailsPanel;

    public DetailedRecordSetView(BaseRecordSetView masterView,
                                 List<LazyTabPanel.TabDescription<BaseRecordSetView>> tabDescriptions) {
        // The master grid may not exist yet when this constructor runs. In that case the selection
        // handler is attached once the grid-initialized event delivers the grid; otherwise it is
        // attached directly to the existing grid.
        if(masterView.getGrid() == null)
            masterView.addGridInitializedEventHandler(e -> initSelectHandler(e.getGrid()));
        else
            initSelectHandler(masterView.getGrid());
        detailsPanel = new LazyTabPanel<>(tabDescriptions, this::onTabSelection);
        initWidget(createContainer(masterView, detailsPanel));
    }

    private void initSelectHandler(RecordSetGrid grid) {
        grid.addSelectionChangedHandler(e -> refreshDetails());
    }

    private void onTabSelection(LazyTabPanel.TabSelectionEvent<BaseRecordSetView> event) {
        event.getSelectedTab().reloadAll();
    }

    private void refreshDetails() {
        // getSelectedTab returns null while no detail tab is selected, and then nothing is
        // reloaded.
        if(detailsPanel.getSelectedTab() != null)
            detailsPanel.getSelectedTab().reloadAll();
    }

    protected Widget createContainer(IsWidget masterView, IsWidget detailsView) {
        AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();

        BorderLayoutContainer.BorderLayoutData data = new BorderLayoutContainer.BorderLayoutData();
        // The master pane gets 300 pixels in the north region, or in the west region, and can be
        // resized with a split bar and floated.
        data.setSize(verticalSplit ? 300 : 300);
        data.setFloatable(true);
        data.setSplit(true);
        data.setMargins(new Margins(2));
        if (verticalSplit) {
            container.setNorthWidget(masterView, data);
        } else {
            container.setWestWidget(masterView, data);
        }
        data = new BorderLayoutContainer.BorderLayoutData();
        data.setMargins(new Margins(2));
        container.setCenterWidget(detailsView, data);
        return container;
    }

}
