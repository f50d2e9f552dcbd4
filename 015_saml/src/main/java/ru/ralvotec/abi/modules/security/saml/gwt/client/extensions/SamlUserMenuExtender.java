/*
 * Adds a single-logout item to the user menu for users signed in through a SAML provider that
 * publishes a logout service URL. Selecting the item opens the provider's logout page in a named
 * popup. The code then polls every 500 ms and runs the local logout once that popup is closed. The
 * windowRef, prevUrl and polling fields persist across clicks, so repeated selections reuse the
 * popup and two pollers never run at once.
 */
package ru.ralvotec.abi.modules.security.saml.gwt.client.extensions;

import com.google.common.base.Objects;
import com.google.gwt.core.client.Scheduler;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.saml.model.IdpConfig;
import ru.ralvotec.abi.modules.security.saml.model.SamlConfigModel;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.gwt.client.js.Browser;
import ru.ralvotec.common.gwt.client.js.WindowRefJso;
import ru.ralvotec.common.shared.util.Lists;

public class SamlUserMenuExtender implements ConsumerExtension<Menu> {
	private final SamlConfigModel config;
	private WindowRefJso windowRef;
	private String prevUrl;
	private boolean polling;

	public SamlUserMenuExtender(SamlConfigModel config) {
		this.config = config;
	}

	@Override
	public void consume(Menu menu) {
		final WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();
		if (!"saml".equals(details.getAuthenticatorType())) {
			return;
		}
		
		String idp = details.getAttribute("saml.idp");
		
		// The item needs attached details of type "saml" and a "saml.idp" attribute naming the
		// provider.
		if (!details.isAttached() || !details.hasType("saml") || idp == null) {
			return;
		}
		// The provider is matched by entity id; an unknown provider, or one without a logout URL,
		// gets no menu item.
		IdpConfig idpConfig = Lists.findFirst(config.getIdps(), (c) -> c.getEntityId().equals(idp));
		if(idpConfig == null || idpConfig.getLogoutServiceUrl() == null) {
			return;
		}

		MenuItem switchMenuItem = new MenuItem("Единый выход из системы: " + idpConfig.getDescription());
		switchMenuItem.addSelectionHandler(e -> doDirectSLO(idpConfig));
		switchMenuItem.setIcon(DefaultResources.INSTANCE.logout());
		menu.add(switchMenuItem);
	}

	private void doDirectSLO(IdpConfig idpConfig) {
		String logoutServiceUrl = idpConfig.getLogoutServiceUrl();
		// A missing or closed popup is opened anew; an open popup is reloaded only when the logout
		// URL differs from the last one used, and is otherwise just focused.
		if (windowRef == null || windowRef.isClosed()) {
			openLogoutPage(logoutServiceUrl);
		} else {
			if (!Objects.equal(prevUrl, logoutServiceUrl)) {
				openLogoutPage(logoutServiceUrl);
				windowRef.focus();
			} else {
				windowRef.focus();
			}
		}
		this.prevUrl = logoutServiceUrl;
		if (polling) {
			return;
		}
		polling = true;
		// Returning false stops the repeating command, so a null or closed window ends the polling
		// and triggers the local logout.
		Scheduler.get().scheduleFixedPeriod(() -> {
			if (windowRef == null || windowRef.isClosed()) {
				polling = false;
				ClientSecurity.get().logout();
				return false;
			}
			return true;
		}, 500);
	}

	private void openLogoutPage(String logoutServiceUrl) {
		this.windowRef = Browser.windowOpen(logoutServiceUrl, "SamlLoguotWindow",
				"menubar=yes,location=yes,resizable=yes,scrollbars=yes,status=yes");
	}
}
