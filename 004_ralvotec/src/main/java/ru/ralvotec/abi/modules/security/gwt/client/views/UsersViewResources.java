/*
 * Declares a GWT client bundle that binds UsersView.css to a typed style interface with six
 * class-name accessors, and exposes one shared generated bundle together with its styles.
 */
package ru.ralvotec.abi.modules.security.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public interface UsersViewResources extends AbiCommonResources {

	static final UsersViewResources INSTANCE = GWT.create(UsersViewResources.class);

	static final UsersViewStyles CSS = INSTANCE.css();

	public interface UsersViewStyles extends CssResource {
		String userCell();

		String providerIcon();

		String detail();

		String link();

		String unlink();

		String userName();
	}

	@ClientBundle.Source("UsersView.css")
	UsersViewStyles css();

	/**
	 * Evaluating this initializer calls ensureInjected, so the stylesheet is injected during the
	 * interface's static initialization and callers need not inject it themselves.
	 */
	@SuppressWarnings("unused")
	static final boolean[] _injected = new boolean[] { INSTANCE.css().ensureInjected() };
}
