/*
 * Adds one sign-in button for each configured SAML identity provider to the login form body.
 * extendBody keeps the layout and callback in fields and requests the configuration through
 * getIdps. onSamlConfigLoaded then builds the buttons into that stored layout, and the callback
 * completes with success or with the request's failure.
 */
package ru.ralvotec.abi.modules.security.saml.gwt.client.extensions;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.modules.security.login.gwt.client.extensions.LoginFormExtension;
import ru.ralvotec.abi.modules.security.saml.model.IdpConfig;
import ru.ralvotec.abi.modules.security.saml.model.SamlConfigModel;
import ru.ralvotec.abi.modules.security.saml.rest.SamlRest;
import ru.ralvotec.common.gwt.shared.future.Future;

public class SamlLoginFormExtension implements LoginFormExtension {
	private VerticalLayoutContainer layout;
	private AsyncCallback<Void> callback;
	private LoginExtensionUI extensionUi;


	@Override
	public void init(LoginExtensionUI extensionUi) {
		this.extensionUi = extensionUi;
	}
	
	@Override
	public void extendBody(LoginExtensionUI extensionUi, VerticalLayoutContainer layout, AsyncCallback<Void> callback) {
		this.layout = layout;
		this.callback = callback;
		this.extensionUi = extensionUi;
		// The fields must be set before this request, because onSamlConfigLoaded reads layout and
		// callback when the response arrives.
		getIdps()
		.success(this::onSamlConfigLoaded)
		.handle(callback::onFailure, r->callback.onSuccess(null));
	}


	public Future<SamlConfigModel> getIdps() {
		return SamlRest.$.getConfig();
	}

	private void onSamlConfigLoaded(SamlConfigModel config) {
		try {
			for(IdpConfig idp : config.getIdps()) {
				// Each button sends the whole page to the SAML login endpoint under the host page
				// base URL, passing the provider's entity id.
				TextButton samlLoginButton = new TextButton("Вход через единую точку входа " + idp.getDescription(), e -> {
					// The substring(1) drops the leading slash so the path joins the base URL,
					// which ends in a slash: a base of .../app/ and entity id X give
					// .../app/saml/login?idp=X.
					Window.Location.assign(GWT.getHostPageBaseURL() + ("/" + SamlConfigModel.ID + "/login").substring(1) + "?idp=" + idp.getEntityId());
				});
				ButtonBar buttonBar = new ButtonBar();
				buttonBar.add(samlLoginButton);
				buttonBar.setMinButtonWidth(300);
				buttonBar.setPack(BoxLayoutContainer.BoxLayoutPack.CENTER);
				layout.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
			}
		} catch(Throwable t) {
			callback.onFailure(t);
			throw t;
		}
	}

}
