/*
 * Bundles login.css and exposes its loginHr class. The static _injected array forces
 * ensureInjected when the interface is initialized, so the stylesheet is in the page before its
 * names are used.
 */
package ru.ralvotec.abi.modules.security.login.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public interface LoginResources extends ClientBundle {

	public static LoginResources INSTANCE = GWT.create(LoginResources.class);

	public static boolean _injected[] =
			new boolean[] {INSTANCE.css().ensureInjected()};

	@Source("login.css")
	LoginCss css();

	public static interface LoginCss extends CssResource {

		String loginHr();
	}
}
