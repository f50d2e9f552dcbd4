/*
 * Adds a "change password" item to a user menu. When clicked, the item opens
 * StimatePasswordChangeView.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.extensions;

import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.resources.StimateCommonResources;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimatePasswordChangeView;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;

public class StimateSecurityUserMenuExtender implements ConsumerExtension<Menu> {
	@Override
	public void consume(Menu menu) {
		// If this application property is true, no item is added at all, not even a disabled one.
		if (AppProperties.getBoolean("stimate.security.user-password-change-disabled"))
			return;

		MenuItem menuItem = new MenuItem("Сменить пароль", e -> StimatePasswordChangeView.show());
		menuItem.setIcon(StimateCommonResources.INSTANCE.changePassword16());
		// Users without the "stimate.CHANGE_PASSWORD" permission still see the item, but it is
		// greyed out.
		menuItem.setEnabled(ClientSecurity.get().hasPermissions("stimate.CHANGE_PASSWORD"));
		menu.add(menuItem);
	}
}
