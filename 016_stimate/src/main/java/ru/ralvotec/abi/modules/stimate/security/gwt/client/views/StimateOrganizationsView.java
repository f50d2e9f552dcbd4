/*
 * Shows an editable grid of organizations with name and server columns, loaded through
 * StimateSecurityRest getOrganizations, with edits saved through saveOrganization. The toolbar's
 * create action inserts a new row at the top and opens it for editing. The remove action sends the
 * ids of the selected rows to the server and drops those rows from the grid only once the request
 * succeeds.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.views;

import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.grid.Grid;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.CompositeGrid;
import ru.ralvotec.abi.gateway.connection.model.ConnectionModelIdentified;
import ru.ralvotec.abi.gateway.connection.model.ConnectionOrganization;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.rpc.StimateSecurityRest;
import ru.ralvotec.abi.workspace.gwt.client.annotations.SiteItem;
import ru.ralvotec.common.shared.util.Lists;

@SiteItem(
        value = "organizations",
        parentId = "stimate.security",
        title = "Организации",
        permissions = "stimate.orgs:r")
public class StimateOrganizationsView extends Composite {
	private CompositeGrid<ConnectionOrganization> orgs;

	public StimateOrganizationsView() {
		initWidget(UI.containers().vertical()
				.add(UI.toolbar()
						.actions(UI.actions().create(this::addOrganization).remove(this::deleteOrganizations)), 1, 30)
				.add(orgs = UI.grid(ConnectionOrganization.class).key(ConnectionModelIdentified::getId)
						.textColumn("Наименование", ConnectionOrganization::getName, ConnectionOrganization::setName)
						.textColumn("Сервер", ConnectionOrganization::getServer, ConnectionOrganization::setServer, 150)
						.rest(StimateSecurityRest.$, StimateSecurityRest::getOrganizations)
						.onSave(StimateSecurityRest::saveOrganization).build(), 1, 1)
				.build());
	}

	private void addOrganization() {
		// The new row takes id -1 and index 0, which is why the editing call below can address it
		// as cell (0, 0), the name column.
		orgs.getStore().add(0, new ConnectionOrganization(-1, "Новая организация"));
		orgs.getEditing().startEditing(new Grid.GridCell(0, 0));
	}

	private void deleteOrganizations() {
		// The selection is captured before the request so that the same items are removed when it
		// succeeds; with nothing selected, an empty id list is still sent.
		List<ConnectionOrganization> selectedItems = orgs.getSelectionModel().getSelectedItems();
		List<Integer> ids = Lists.map(selectedItems, ConnectionOrganization::getId);
		StimateSecurityRest.$.deleteOrganizations(ids).success(r -> {
			// Rows leave the store only in the success callback, so on failure the grid keeps
			// them.
			Lists.forEach(selectedItems, orgs.getStore()::remove);
		});
	}
}
