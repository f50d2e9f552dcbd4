/*
 * Client entry module for SAML sign-in. doLoad fetches the SAML configuration over REST and keeps
 * it in config. contributeExtensions hands that configuration to a user-menu extender and
 * registers the SAML security extension. An event-bus handler takes over logout for users
 * authenticated through SAML. The menu extender gets the config reference held when
 * contributeExtensions runs, so it sees the loaded provider list only if doLoad has completed
 * before that call.
 */
package ru.ralvotec.abi.modules.security.saml.gwt.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.defaults.gwt.client.extensions.WorkspaceDefaultsExtensionPoints;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensionPoints;
import ru.ralvotec.abi.modules.security.saml.gwt.client.extensions.SamlSecurityClientExtension;
import ru.ralvotec.abi.modules.security.saml.gwt.client.extensions.SamlUserMenuExtender;
import ru.ralvotec.abi.modules.security.saml.model.SamlConfigModel;
import ru.ralvotec.abi.modules.security.saml.rest.SamlRest;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.events.LogoutRequestEvent;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.EventBusHandler;

@EntryPoint
public class SamlClientModule extends BaseModule implements HasExtensions {
	public static final String ID = "security.saml";
	/**
	 * Set only in doLoad's success branch; it stays null if the REST call fails.
	 */
	private SamlConfigModel config;

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public void contributeExtensions(ExtensionsManager extensions) {
		extensions.pointsGroup(WorkspaceDefaultsExtensionPoints.class)
		.registerUserMenuExtender(new SamlUserMenuExtender(config));
		// A constructor reference is registered, so the extension point receives a factory rather
		// than a ready instance.
		extensions.pointsGroup(SecurityClientExtensionPoints.class)
		.registerSecurityExtension(SamlSecurityClientExtension::new);
	}

	@Override
	protected void doLoad(AsyncCallback<Void> callback) {
		// The module's load is reported as done only after the configuration is stored, and a REST
		// failure is passed straight to the load callback.
		SamlRest.$.getConfig().success(r -> {
			this.config = r;
			callback.onSuccess(null);
		}).failure(callback::onFailure);
	}

	@EventBusHandler(LogoutRequestEvent.class)
	private void onLogoutRequest(LogoutRequestEvent event) {
		final WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();
		// Only sessions whose authenticator type is "saml" are handled here; every other logout
		// request is left untouched.
		if (!SamlConfigModel.ID.equals(details.getAuthenticatorType())) {
			return;
		}
		// The event is marked cancelled and this handler performs the logout itself, choosing the
		// page to return to.
		event.setCancelled(true);
		// With the property unset the default false applies and the user lands on
		// /login?showLoginForm=1; setting it to true returns to plain /login instead.
		boolean hideLoginForm = AppProperties.getBoolean("workspace.security.saml.hide-login-form-on-logout", false);
		if(hideLoginForm) {
			ClientSecurity.get().logout("/login");
		} else {
			ClientSecurity.get().logout("/login?showLoginForm=1");
		}
	}
}
