/*
 * Contributes one permissions entry for the secured object "stimate.orgs" to a shared
 * configuration list. The entry offers a read permission "r" and a manage permission "m". consume
 * appends to the list it is given, so that list must be modifiable.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class StimatePermissionsContributorExtension implements ConsumerExtension<List<PermissionsConfigItem>> {

	@Override
	public void consume(List<PermissionsConfigItem> config) {
		config.add(new PermissionsConfigItem(
				"stimate.orgs",
				"Организации",
				new SecuredObjectPermission(
						"stimate.orgs",
						"r",
						"Просмотр списка организация"),
				new SecuredObjectPermission(
						"stimate.orgs",
						"m",
						"Управление организациями")));
	}
}
