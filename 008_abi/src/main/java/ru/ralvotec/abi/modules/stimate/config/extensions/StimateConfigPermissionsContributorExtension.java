/*
 * Adds read permissions for the change log and the system settings to the shared permissions list
 * it receives. The type ids match the checks elsewhere: the change-log navigation item requires
 * stimate.changelog read, and the settings REST service requires stimate.settings:r.
 */
package ru.ralvotec.abi.modules.stimate.config.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class StimateConfigPermissionsContributorExtension implements ConsumerExtension<List<PermissionsConfigItem>> {

	public static final String TYPE_CHANGELOG = "stimate.changelog";

	/**
	 * Appends to the given list in place, so a second call adds duplicate entries.
	 */
	@Override
	public void consume(List<PermissionsConfigItem> config) {
		config.add(new PermissionsConfigItem(TYPE_CHANGELOG, "Журнал изменений",
				new SecuredObjectPermission(TYPE_CHANGELOG, "r", "Просмотр журнала изменений")));

		config.add(new PermissionsConfigItem("stimate.settings", "Настройки системы",
				new SecuredObjectPermission("stimate.settings", "r", "Просмотр настроек системы")));
	}

}
