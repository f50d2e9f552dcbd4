/*
 * Contributes the server log viewer's permissions to a shared permission configuration list.
 */
package ru.ralvotec.abi.modules.logging.extensions;

import java.util.List;

import ru.ralvotec.abi.modules.security.gwt.client.views.SecuredObjectPermission;
import ru.ralvotec.abi.modules.security.model.PermissionsConfigItem;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;

public class LoggingClientPermissionsContributorExtension implements ConsumerExtension<List<PermissionsConfigItem>> {

	@Override
	public void consume(List<PermissionsConfigItem> config) {

		// Adds one entry for the secured object serverLogView with two permissions: "r" for
		// interface access and "managing" for index management. Each call appends again, so
		// duplicates appear if it runs twice.
		config.add(new PermissionsConfigItem(
				"serverLogView", "Серверный лог", 
				new SecuredObjectPermission("serverLogView", "r", "Доступ к интерфейсу"),
				new SecuredObjectPermission("serverLogView", "managing", "Управление индексами")));

	}

}
