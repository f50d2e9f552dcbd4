/*
 * Detail grid of WorkplaceWidgetItem records, shown under the widget configuration screen. After
 * its inner grid is initialized, editing is switched on only for users who hold the modify
 * permission on stimate.dashboard.widget.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.client.view;

import ru.ralvotec.abi.modules.security.authz.permission.Permissions;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DetailedEntitiesGridView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.EntitiesGridView;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.grid.EntitiesGrid;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.item.WorkplaceWidgetItem;

public class WorkplaceWidgetView extends DetailedEntitiesGridView.DetailEntitiesGridView {
    public WorkplaceWidgetView() {
        super(new EntitiesGridView(WorkplaceWidgetItem.class));
        getEntitiesGridView().addAfterGridInitializedHandler(this::afterGridInitialized);
    }

    /**
     * Uses the same permission check as the widget configuration master grid, so both grids are
     * either editable together or not at all.
     */
    private void afterGridInitialized(EntitiesGrid grid) {
        grid.setEditable(ClientSecurity.get().hasPermissions(new String[]{Permissions.permissionFor("stimate.dashboard.widget", "m")}));
    }
}
